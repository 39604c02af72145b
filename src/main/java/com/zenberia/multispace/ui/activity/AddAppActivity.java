/*
 * Shows a grid of apps that the user can check, up to nine, and clones the checked ones through
 * VaPackageManager. onCreate reads the from-type extra, binds the views, registers for package
 * events and loads the app list, either directly or on a background thread with the result posted
 * back to the main thread. setItemModels puts recommended apps first, builds the grid and, after a
 * short delay, may anchor a one-time WhatsWeb popup on the first cell. Taps toggle the check state
 * and keep checkedCount in step, pairing a WhatsWeb entry at index 0 with com.whatsapp at index 1.
 * The clone button sets inProgress and starts the install, which blocks back presses, clicks and
 * taps until onDataChanged finishes the activity.
 */
package com.zenberia.multispace.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.apps.VaPackageManager;
import com.zenberia.multispace.R;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.base.BaseActivity;
import com.zenberia.multispace.data.model.AddAppItemModel;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.service.MultiSpaceService;
import com.zenberia.multispace.ui.adapter.AddAppAdapter;
import com.zenberia.multispace.ui.adapter.SpaceItemDecoration;
import com.zenberia.multispace.ui.custom.CustomGridLayoutManager;
import com.zenberia.multispace.ui.widget.FlagPopupWindow;
import com.zenberia.multispace.ui.widget.WhatsWebPopup;
import com.zenberia.multispace.util.ListUtils;
import com.elrozo.virtual.client.stub.KeepAliveService;
import com.unity3d.tools.device.DeviceUtils;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.log.Logger;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class AddAppActivity extends BaseActivity implements View.OnClickListener, AddAppAdapter.OnItemClickListener, VaPackageManager.Listener {

    private static final String TAG = "AddAppActivity";
    /**
     * Intent extra key written by start and read by hasFromType; an absent extra reads as 0, which
     * hasFromType treats as having no type.
     */
    private static final String KEY_FROM_TYPE = "key_from_type";
    /**
     * Launcher mode: when cloning completes, onDataChanged starts the keep-alive and space
     * services and opens MainActivity before finishing.
     */
    public static final int TYPE_LAUNCHER = 1;

    /**
     * Clone mode: the activity slides in from the bottom, shows the back arrow and slides out on
     * finish.
     */
    public static final int TYPE_CLONE = 2;

    private static final int SPAN_COUNT = 3;
    /**
     * Limit enforced in onItemClick only when a tap would check a model that is currently
     * unchecked.
     */
    private static final int MAX_COUNT = 9;

    @FromType
    private int fromType;
    private RecyclerView recyclerView;
    private List<AddAppItemModel> appModels = new ArrayList<>();
    private AddAppAdapter adapter;
    private View cloneTipsLayout;
    private TextView tipsText;
    private ImageView circleImage;
    private Button cloneButton;
    private ImageView backImage;
    private ImageView loadingImage;
    /**
     * Set by startClone once at least one model is checked; after that, item taps are ignored.
     */
    public boolean cloning = false;
    /**
     * True from cloneApps until onDataChanged or onDestroy; while set, back, button clicks and
     * item taps do nothing.
     */
    public boolean inProgress = false;
    /**
     * Running count of checked models, changed by one per toggle in onItemClick and the popup
     * action and clamped so it never drops below zero.
     */
    private int checkedCount = 0;
    private int itemCount = 0;

    /**
     * The button stays clickable even with the disabled background, because startClone itself
     * rejects a zero count with a toast.
     */
    private void updateCloneButton() {
        cloneTipsLayout.setVisibility(View.GONE);
        cloneButton.setVisibility(View.VISIBLE);
        cloneButton.setBackgroundResource(this.checkedCount > 0 ? R.drawable.bg_add_clone_enable : R.drawable.bg_add_clone_disable);
    }

    /**
     * Builds a new layout manager and adapter over the appModels list itself, so later changes to
     * the models show up after the adapter is notified.
     */
    private void setupRecyclerView() {
        Logger.d(TAG, "show List size " + this.appModels.size());
        this.layoutManager = new CustomGridLayoutManager(this, SPAN_COUNT);
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 根据条件动态调整 spanSize
                if (appModels.get(position).type == AddAppItemModel.TYPE_TITLE) {
                    // Title rows fill the whole width. Every other item takes one of the three
                    // columns.
                    return SPAN_COUNT;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(this.layoutManager);
        adapter = new AddAppAdapter(appModels, this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        // Turning off change animations keeps notifyItemChanged from cross-fading a cell each time
        // its check mark toggles.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null && animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        updateCloneButton();
    }

    /**
     * Collects the checked models, shows the rotating tips panel with the cloning text and hands
     * the list to cloneApps.
     */
    private void startClone() {
        if (checkedCount == 0) {
            Toast.makeText(this, getString(R.string.add_app_not_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        cloning = true;
        List<AppItemModel> items = new ArrayList<>();
        // AddAppItemModel instances go straight into the AppItemModel list, so the installer
        // receives the same objects the grid shows.
        for (AddAppItemModel model : this.appModels) {
            if (model.checked) {
                items.add(model);
            }
        }

        // Reached only if checkedCount is positive but no model is checked; the screen then closes
        // without installing.
        if (ListUtils.isEmpty(items)) {
            finish();
            return;
        }
        tipsText.setText(MultiSpaceApplication.getInstance().getString(R.string.cloning_application));
        if (!ListUtils.isEmpty(items)) {
            cloneApps(items);
            showCloneTips();
            this.cloneButton.setVisibility(View.INVISIBLE); // 按钮仍占位，透明
        }
    }

    @NonNull
    private Animation createRotateAnimation() {
        // Spins 0 to 360 degrees about the view's centre once a second at constant speed, forever;
        // each call returns a new instance, so the circle and the loading image animate
        // independently.
        Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.RESTART); // 重复动画
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /**
     * 推荐的应用排在前面，其余应用排在后面，然后显示列表。
     */
    private void setItemModels(List<AppItemModel> models) {
        // A null or empty list leaves the grid unbuilt and the tips panel untouched.
        if (models == null || models.size() == 0) {
            Logger.i(TAG, new Object[]{"setItemModels data is empty"});
            return;
        }
        Logger.i(TAG, new Object[]{"setItemModels data size " + models.size()});
        List<AddAppItemModel> recommendedApps = new ArrayList<>();
        List<AddAppItemModel> otherApps = new ArrayList<>();
        for (AppItemModel model : models) {
            if (model.isRecommend) {
                recommendedApps.add(new AddAppItemModel(model));
            } else {
                otherApps.add(new AddAppItemModel(model));
            }
        }
        // Models are appended, not replaced. For example, 3 recommended and 5 other apps give 8
        // entries, with indices 0 to 2 recommended, and the check count starts again from zero.
        this.checkedCount = 0;
        if (recommendedApps.size() > 0) {
            this.appModels.addAll(recommendedApps);
            this.itemCount += recommendedApps.size();
        }
        if (otherApps.size() > 0) {
            this.appModels.addAll(otherApps);
            this.itemCount += otherApps.size();
        }
        setupRecyclerView();
        // The 50 ms delay gives the RecyclerView time to lay out its first row, so that
        // findViewHolderForAdapterPosition(0) can return a holder to anchor the popup.
        UiHandler.postDelayed(() -> showWhatsWebTip(), 50);
    }

    // Whats Web弹窗的实现
    private WhatsWebPopup whatsPopup;

    /**
     * Shows the popup only if the activity is alive, the feature flag is on, the pref says it was
     * never shown and the first model is the WhatsWeb entry.
     */
    private void showWhatsWebTip() {
        if (isActivityDestroyed()) return;
        if (this.appModels.size() == 0) return;
        if (!FeatureFlags.isWhatsWebEnabled()) return;
        if (SharedPrefs.getBoolean(FeatureFlags.KEY_WHATS_POP_IS_SHOW, false)) return;
        AddAppItemModel whatsWebItem = this.appModels.get(0);
        if (!whatsWebItem.isWhatsWeb) return;
        if (this.adapter == null || this.adapter.getItemCount() <= 0) return;
        RecyclerView.ViewHolder firstHolder = recyclerView.findViewHolderForAdapterPosition(0);
        if (firstHolder instanceof AddAppAdapter.AppGridViewHolder) {
            AddAppAdapter.AppGridViewHolder gridHolder = (AddAppAdapter.AppGridViewHolder) firstHolder;
            View itemView = firstHolder.itemView;
            int[] loc = new int[2];
            itemView.getLocationOnScreen(loc);
            // The popup action dismisses the popup and checks the WhatsWeb entry, plus
            // com.whatsapp when it sits at index 1, adding one to the count for each, then redraws
            // the whole grid.
            showWhatsPopup(gridHolder, itemView, loc[0], loc[1], 0, () -> {
                if (null != whatsPopup) {
                    whatsPopup.dismiss();
                }
                FirebaseStatistics.getInstance().sendEvent("web_clone_dialog_click");
                whatsWebItem.checked = true;
                this.checkedCount++;
                if (this.appModels.size() > 1) {
                    AddAppItemModel nextItem = this.appModels.get(1);
                    if (TextUtils.equals(nextItem.getPackageName(), "com.whatsapp")) {
                        nextItem.checked = true;
                        this.checkedCount++;
                    }
                }
                adapter.notifyDataSetChanged();
                updateCloneButton();
            });
            // The shown flag is written only when a holder was found, so a first row that was not
            // yet laid out leaves the tip eligible on a later load.
            SharedPrefs.putBoolean(FeatureFlags.KEY_WHATS_POP_IS_SHOW, true);
        }
    }

    /**
     * Stores the extra into fromType as a side effect; onCreate relies on this before choosing
     * animations and the back button's visibility.
     */
    private boolean hasFromType() {
        if (getIntent() == null) return false;
        this.fromType = getIntent().getIntExtra(KEY_FROM_TYPE, 0);
        return this.fromType != 0;
    }

    /**
     * Marks the work as in progress before starting installApps, so the gates in onClick,
     * onItemClick and onBackPressed take effect at once.
     */
    private void cloneApps(List<AppItemModel> items) {
        if (items == null || items.size() == 0) return;
        this.inProgress = true;
        VaPackageManager.getInstance().installApps(items);
    }

    private void showCloneTips() {
        cloneTipsLayout.setVisibility(View.VISIBLE);
        Animation rotateAnimation = createRotateAnimation();
        circleImage.startAnimation(rotateAnimation);
    }


    private void loadInstalledApps() {
        // With the virtual space enabled, the list is fetched synchronously on the main thread;
        // otherwise a spinner shows while the preload runs in the background.
        if (VaPackageManager.getInstance().isVirtualEnabled()) {
            setItemModels(VaPackageManager.getInstance().getAppItems());
        } else {
            showLoadingImage();
            UiHandler.runInBackground(new Runnable() {
                @Override
                public void run() {
                    List<AppItemModel> installedApps = VaPackageManager.getInstance().getPreloadAllApps();
                    if (installedApps != null) {
                        Logger.e(TAG, "getSystemInstalledAppsMyWait installedApps " + installedApps.size());
                        UiHandler.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The result can arrive after the user has left, so views are
                                // touched only while the activity is still alive.
                                if (!isFinishing() && !isActivityDestroyed()) {
                                    hideLoadingImage();
                                    setItemModels(installedApps);
                                }
                            }
                        });
                    } else {
                        // On a null result, nothing is posted and the loading spinner keeps
                        // turning.
                        Logger.i(TAG, new Object[]{"getSystemInstalledAppsMyWait installedApps empty"});
                    }
                }
            });
        }
    }

    CustomGridLayoutManager layoutManager;

    /**
     * The null checks matter because onCreate can finish early, before any view is bound, and
     * onDestroy still runs afterwards.
     */
    private void hideLoading() {
        if (null != circleImage) {
            circleImage.clearAnimation();
        }
        if (null != cloneTipsLayout) {
            cloneTipsLayout.setVisibility(View.GONE);
        }
    }

    public void hideLoadingImage() {
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
    }

    /**
     * The bottom-out transition pairs with the bottom-in transition set in onCreate;
     * overridePendingTransition must follow finish to apply to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        if (TYPE_CLONE == fromType) {
            overridePendingTransition(R.anim.no_anim, R.anim.bottom_out);
        }
    }

    public void showLoadingImage() {
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.setImageResource(R.drawable.loading);
        Animation rotateAnimation = createRotateAnimation();
        loadingImage.startAnimation(rotateAnimation);
    }

    @Override
    public void onAppsChanged(List<AppItemModel> models) {

    }

    /**
     * Install completion: the progress flag clears before any navigation, and in launcher mode the
     * app's first-run state is marked before MainActivity opens with the first-init extra.
     */
    @Override
    public void onDataChanged() {
        this.inProgress = false;
        if (TYPE_LAUNCHER == fromType) {
            FeatureFlags.markSplashInit();
            KeepAliveService.start(this);
            MultiSpaceService.start(this, DeviceUtils.getProcessName());
            Intent intent = new Intent(AddAppActivity.this, MainActivity.class);
            intent.putExtra(MainActivity.KEY_FIRST_INIT, true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed during installation so the install callbacks still find this activity
        // registered.
        if (this.inProgress) return;
        finish();
    }

    @Override
    public void onClick(View v) {
        if (this.inProgress) return;
        if (v.getId() == R.id.btn_clone) {
            startClone();
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a type, the activity closes before setContentView, so every view field stays
        // null; hideLoading in onDestroy tolerates that.
        if (!hasFromType()) {
            finish();
            return;
        }
        if (TYPE_CLONE == fromType) {
            overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
        }
        setContentView(R.layout.activity_add_app);
        recyclerView = findViewById(R.id.recycler_view);
        loadingImage = findViewById(R.id.iv_loading);
        cloneTipsLayout = findViewById(R.id.ll_clone_tips);
        tipsText = findViewById(R.id.tv_clone_tips);
        circleImage = findViewById(R.id.iv_circle);
        cloneButton = findViewById(R.id.btn_clone);
        cloneButton.setOnClickListener(this);
        backImage = findViewById(R.id.iv_back);
        backImage.setVisibility(TYPE_CLONE == fromType ? View.VISIBLE : View.GONE);
        backImage.setOnClickListener(this);
        // This activity is registered as the listener and removed again in onDestroy. Install
        // progress arrives through onPackageChanged and onDataChanged.
        VaPackageManager.getInstance().addListener(this);
        loadInstalledApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.inProgress = false;
        hideLoading();
        if (whatsPopup != null && whatsPopup.isShowing()) {
            whatsPopup.dismiss();
        }
        VaPackageManager.getInstance().removeListener(this);
    }

    /**
     * Entry point that puts the caller's mode into the intent; a mode of 0 makes the new activity
     * close at once.
     */
    public static void start(Context context, @FromType int fromType) {
        Intent intent = new Intent(context, AddAppActivity.class);
        intent.putExtra(KEY_FROM_TYPE, fromType);
        context.startActivity(intent);
    }

    /**
     * Ignores taps during cloning. At the limit, with nine checked, tapping an unchecked app shows
     * the limit toast, while tapping a checked one still unchecks it.
     */
    @Override
    public void onItemClick(AddAppItemModel model, int position) {
        if (this.cloning || this.inProgress) return;
        if ((this.checkedCount >= MAX_COUNT && !model.checked)) {
            Toast.makeText(this, String.format(getString(R.string.add_app_count_limit), MAX_COUNT), Toast.LENGTH_SHORT).show();
            return;
        }
        model.checked = !model.checked;
        adapter.notifyItemChanged(position);
        this.checkedCount += model.checked ? 1 : -1;
        // Clamping keeps the count at zero or above, since unchecks elsewhere adjust it too.
        this.checkedCount = this.checkedCount < 0 ? 0 : this.checkedCount;
        // Mirrors the new state between com.whatsapp and the WhatsWeb entry at index 0, or from
        // WhatsWeb at index 0 to com.whatsapp at index 1. Checking com.whatsapp from zero, for
        // example, gives a count of 1 and then 2 once the partner is set, whatever state the
        // partner had before.
        if (FeatureFlags.isWhatsWebEnabled()) {
            if (TextUtils.equals(model.getPackageName(), "com.whatsapp")) {
                if (this.appModels.size() > 0) {
                    AddAppItemModel whatsItem = this.appModels.get(0);
                    if (whatsItem.isWhatsWeb) {
                        whatsItem.checked = model.checked;
                        this.checkedCount += model.checked ? 1 : -1;
                        this.checkedCount = this.checkedCount < 0 ? 0 : this.checkedCount;
                        adapter.notifyItemChanged(0);
                    }
                }
            } else if (model.isWhatsWeb && this.appModels.size() > 1) {
                AddAppItemModel nextItem = this.appModels.get(1);
                if (TextUtils.equals(nextItem.getPackageName(), "com.whatsapp")) {
                    nextItem.checked = model.checked;
                    this.checkedCount += model.checked ? 1 : -1;
                    this.checkedCount = this.checkedCount < 0 ? 0 : this.checkedCount;
                    adapter.notifyItemChanged(1);
                }
            }
        }
        updateCloneButton();
    }

    /**
     * Source-retention marker on fromType and on the start parameter; it lists no allowed values,
     * so it documents intent without any compile-time range check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FromType {
    }

    /**
     * Shows the installer's status text in the clone tips panel.
     */
    public void setTipText(String name) {
        this.tipsText.setText(name);
    }

    @Override
    public void onPackageChanged(String status) {
        setTipText(status);
    }

    /**
     * The popup is built once and reused. Its dismiss listener restores the other cells and clears
     * the action listener, and the content is measured up front so computePosition knows the
     * popup's size before placement.
     */
    public void showWhatsPopup(AddAppAdapter.AppGridViewHolder holder, View anchorView, int x, int y, int offsetY, WhatsWebPopup.OnActionListener listener) {
        if (this.whatsPopup == null) {
            this.whatsPopup = new WhatsWebPopup(this);
            this.whatsPopup.setOnDismissListener(() -> {
                setOtherItemsEnabled(1.0f, true);
                whatsPopup.clearListener();
            });
            View contentView = whatsPopup.getContentView();
            contentView.measure(FlagPopupWindow.measureSpec(whatsPopup.getWidth()),
                    FlagPopupWindow.measureSpec(whatsPopup.getHeight()));
        }

        // Use WhatsWebPopup's computePosition method
        WhatsWebPopup.PopupPosition position = whatsPopup.computePosition(x, y, holder);
        whatsPopup.setAnimationStyle(position.animStyle);
        whatsPopup.setListener(listener);
        // Dims and disables the other rows and stops scrolling while the popup is open; the
        // dismiss listener undoes this.
        setOtherItemsEnabled(0.5f, false);
        whatsPopup.showAsDropDown(anchorView, position.xOffset, position.yOffset);
        FirebaseStatistics.getInstance().sendEvent("web_clone_dialog_show");
    }

    /**
     * Child 0 is skipped as the popup's anchor cell; with one child or none, neither the alpha nor
     * scrolling changes.
     */
    public void setOtherItemsEnabled(float alpha, boolean enabled) {
        if (recyclerView.getChildCount() > 1) {
            for (int i = 1; i < recyclerView.getChildCount(); i++) {
                View otherItem = recyclerView.getChildAt(i);
                otherItem.setAlpha(alpha);
                otherItem.setEnabled(enabled);
            }
            if (null != this.layoutManager) {
                this.layoutManager.setScrollEnabled(enabled);
            }
        }
    }
}
