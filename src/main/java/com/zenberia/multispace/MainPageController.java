/*
 * Drives the main screen views of a MainActivity. bindViews must run first: it finds the root
 * views, creates the handler and inflates the main-content stub. That stub wires the add, menu and
 * telegram buttons with Integer tags, which onClick forwards to the activity. An open-tips panel
 * is inflated lazily to show install, update and start status under a spinning circle. A flag
 * popup anchored to a grid tile dims the other tiles while it is open. destroy clears the handler
 * and activity and must be the last call.
 */
package com.zenberia.multispace;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.ui.adapter.DragAppAdapter;
import com.zenberia.multispace.ui.custom.AnimFrameLayout;
import com.zenberia.multispace.ui.widget.DragGridView;
import com.zenberia.multispace.ui.widget.FlagPopupWindow;
import com.zenberia.multispace.ui.widget.LauncherItemView;

import java.lang.ref.WeakReference;

public class MainPageController implements View.OnClickListener {

    public static final int MODE_SINGLE = 1;
    private static final int MSG_HIDE_TIPS = 1;
    private static final int DELAY_MILLIS = 2000;

    /**
     * Tag values that onClick passes to MainActivity.handleMainMenuItem; the buttons receive them
     * through setTag in inflateMainContent.
     */
    public static final int TAG_TELEGRAM = 2;
    public static final int TAG_EXTRA = 7;
    public static final int TAG_ADD = 8;
    public static final int TAG_MENU = 9;

    AnimFrameLayout rootFrame;
    ViewStub mainContentStub;
    TextView telegramButton;
    private MainHandler handler;

    View mainContent;
    ImageView loadingImage;
    TextView openTipsText;
    ImageView circleImage;
    ImageView addButton;
    ImageView menuButton;
    LinearLayout initLoadingLayout;
    DragGridView dragGrid;

    View addFlagTips;
    ViewStub addFlagStub;
    View addFlagGuideTop;
    View addFlagGuideBottom;
    View openTips;
    ViewStub openTipsStub;
    private FlagPopupWindow flagPopup;
    MainActivity activity;
    /**
     * Screen coordinates cached by FlagGuidePositioner on its first measurement; an x of 0 marks
     * the array as not yet filled.
     */
    int[]addFlagGuideTopLocation = new int[2];
    int[]addFlagGuideBottomLocation = new int[2];
    ViewGroup adContainer;


    /**
     * Holds the controller only weakly, so a message still queued does not keep the controller or
     * its activity reachable; messages arriving after collection are ignored.
     */
    private static class MainHandler extends Handler {

        private WeakReference<MainPageController> owner;

        public MainHandler(MainPageController owner) {
            // The no-argument Handler constructor binds to the Looper of the calling thread, here
            // whichever thread runs bindViews.
            super();
            this.owner = new WeakReference<MainPageController>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (owner == null || owner.get() == null) return;
            switch (msg.what) {
                case MSG_HIDE_TIPS:

                    break;
                default:
                    break;
            }
        }
    }


    public MainPageController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * ViewStub removes itself from the hierarchy when inflated, so a second lookup finds null and
     * returns early; the guide's views are looked up only after inflation has added them.
     */
    private void inflateAddFlagGuide() {
        addFlagStub = activity.findViewById(R.id.viewstub_add_flag_guide_tips);
        if (addFlagStub == null) return;
        addFlagStub.inflate();
        addFlagGuideTop = activity.findViewById(R.id.iv_addflag_guide_top);
        addFlagGuideBottom = activity.findViewById(R.id.rl_addflag_guide_bottom);
        addFlagTips = activity.findViewById(R.id.rl_add_flag_guide_tips);
    }

    /**
     * Repeat calls are no-ops for the same reason as inflateAddFlagGuide, so the show methods can
     * call this every time.
     */
    private void inflateOpenTips() {
        openTipsStub = activity.findViewById(R.id.viewstub_open_tips);
        if (openTipsStub == null) return;
        openTipsStub.inflate();
        openTips = activity.findViewById(R.id.ll_open_tips);
        circleImage = activity.findViewById(R.id.iv_circle);
        openTipsText = activity.findViewById(R.id.tv_open_tips);
    }

    public void inflateMainContent() {
        // Uses the same stub behaviour as the other inflate methods. The button lookups below
        // expect the inflated layout to contain those ids, since their results are dereferenced
        // without a check.
        mainContentStub = activity.findViewById(R.id.viewstub_main_content);
        if (mainContentStub == null) return;
        mainContentStub.inflate();
        mainContent = activity.findViewById(R.id.ll_main_content);
        dragGrid = activity.findViewById(R.id.drag_grid_view);

        adContainer = activity.findViewById(R.id.ad_container);

        addButton = activity.findViewById(R.id.iv_add);
        // The tag is autoboxed to Integer, which is the type onClick accepts.
        addButton.setTag(TAG_ADD);
        addButton.setOnClickListener(this);
        addButton.setVisibility(View.VISIBLE);

        menuButton = activity.findViewById(R.id.iv_menu);
        menuButton.setTag(TAG_MENU);
        menuButton.setOnClickListener(this);
        menuButton.setVisibility(View.VISIBLE);

        telegramButton = activity.findViewById(R.id.tv_telegram);
        telegramButton.setTag(TAG_TELEGRAM);
        telegramButton.setOnClickListener(this);

    }

    public void hideOpenTips() {
        // Both checks are needed because the open-tips stub is inflated only by a show call and
        // may never have run.
        if (circleImage != null) {
            circleImage.clearAnimation();
        }
        if (openTips != null) {
            openTips.setVisibility(View.GONE);
        }
    }

    public void showInitLoading() {
        initLoadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        // The rotation repeats forever, so it has to be cleared explicitly before the view is
        // hidden.
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
        // The install, update and start tips end with the loading too.
        hideOpenTips();
    }

    public void destroy() {
        // Removing queued messages before dropping the reference keeps a pending message from
        // reaching a controller that has been torn down. Afterwards, any method that touches
        // activity or handler throws.
        handler.removeMessages(MSG_HIDE_TIPS);
        handler = null;
        activity = null;
    }

    public void hideAddFlagTips() {
        // Acts only while the add-flag tips are inflated and showing.
        if (addFlagTips != null && addFlagTips.getVisibility() == View.VISIBLE) {
            onTipsDismissed();
        }
    }

    public void onTipsDismissed() {

    }


    public void showLoading() {
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.setImageResource(R.drawable.loading);
        loadingImage.startAnimation(createRotateAnimation());
    }


    public void hideInitLoading() {
        initLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * 将带整数标签的点击交给 Activity 处理
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // instanceof is already false for null, so this line lets through only Integer tags, and
        // the cast unboxes them.
        if (tag == null || !(tag instanceof Integer)) return;
        activity.handleMainMenuItem((int) tag);
    }


    public void onAddTipClicked() {

    }

    public void bindViews(Bundle bundle) {
        rootFrame = activity.findViewById(R.id.frame_root);
        loadingImage = activity.findViewById(R.id.iv_loading);
        initLoadingLayout = activity.findViewById(R.id.layout_init_loading);
        // The handler is created before inflateMainContent so it exists even if the main-content
        // stub was inflated earlier.
        handler = new MainHandler(this);
        inflateMainContent();
    }

    public void showAdsLoading() {
        showLoading();
    }

    public void hideAdsLoading() {
        hideLoading();
    }

    /**
     * The add-flag guide shows once, the first time the grid has tiles.
     */
    public void onDataChanged() {
        // The guide shows only when the flag is unset and the grid has an adapter with at least
        // one item.
        if (FeatureFlags.isFirstOpenShowAddFlag() || dragGrid.getAdapter() == null || dragGrid.getAdapter().getCount() == 0) return;
        // The flag is set before posting, so later data changes cannot schedule the guide again.
        FeatureFlags.markFirstOpenShowAddFlag();
        inflateAddFlagGuide();
        // Posting to the grid queues the positioner behind pending UI-thread work, giving the grid
        // a chance to lay out its children first.
        dragGrid.post(new FlagGuidePositioner(this));
    }

    public void hideAddFlagGuide() {
        // Assumes the guide was inflated; in the code shown it is reached only from the click
        // listener the positioner installs.
        addFlagTips.setVisibility(View.GONE);
    }

    public void showInstalling(String appName) {
        inflateOpenTips();
        openTips.setVisibility(View.VISIBLE);
        String installStr = activity.getString(R.string.app_installing);
        // The string resource is a format template that receives appName as its argument.
        installStr = String.format(installStr,appName);
        openTipsText.setText(installStr);
        if (circleImage.getAnimation() == null) {
            // showStartFailed hides the circle, so it is shown again with its spin.
            circleImage.setVisibility(View.VISIBLE);
            circleImage.startAnimation(createRotateAnimation());
        }
    }

    public void showUpdating(String appName) {
        inflateOpenTips();
        openTips.setVisibility(View.VISIBLE);
        String installStr = activity.getString(R.string.update_app);
        installStr = String.format(installStr, appName);
        openTipsText.setText(installStr);
        // A circle that is already spinning keeps its animation, so repeated status updates do not
        // restart the rotation.
        if (circleImage.getAnimation() == null) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.startAnimation(createRotateAnimation());
        }
    }

    public void showStarting(String appName) {
        inflateOpenTips();
        openTips.setVisibility(View.VISIBLE);
        String start = activity.getString(R.string.app_start);
        start = String.format( start, appName);
        openTipsText.setText(start);
        if (circleImage.getAnimation() == null) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.startAnimation(createRotateAnimation());
        }
    }

    public void setMainContentVisibility(int flag) {
        mainContent.setVisibility(flag);
    }

    public Animation createRotateAnimation() {
        // Rotates around the view's own centre, one full turn per second at constant speed. It
        // repeats until clearAnimation is called.
        Animation ra = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        ra.setDuration(1000);
        ra.setRepeatMode(Animation.RESTART);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setInterpolator(new LinearInterpolator());
        return ra;
    }

    public void dismissFlagPopup() {
        if (flagPopup != null && flagPopup.isShowing()) {
            flagPopup.dismiss();
        }
    }


    public void onOpenTipsHidden() {
    }

    public void onInitFinished() {
    }

    public void showUpdateProgress(String appName, String progress) {
        inflateOpenTips();
        openTips.setVisibility(View.VISIBLE);
        String installStr = activity.getString(R.string.update_app);
        installStr = String.format(installStr, appName);
        // For progress "42" the text gets " 42%" appended; null or empty progress adds nothing.
        String progressStr = "";
        if (!TextUtils.isEmpty(progress)) {
            progressStr += " ";
            progressStr += progress;
            progressStr += "%";
        }
        openTipsText.setText(installStr + progressStr);
        if (circleImage.getAnimation() == null) {
            circleImage.setVisibility(View.VISIBLE);
            circleImage.startAnimation(createRotateAnimation());
        }
    }

    public void showStartFailed(String appName) {
        // Stopping and hiding the circle here leaves getAnimation null, which lets the next show
        // call restart the spin. openTipsText below is used unchecked, so a show call must have
        // inflated the tips first.
        if (circleImage != null) {
            circleImage.clearAnimation();
            circleImage.setVisibility(View.GONE);
        }
        openTipsText.setText(String.format(activity.getString(R.string.app_start_failed), appName));
    }

    public void setupGrid(DragAppAdapter adapter, DragGridView.DragMoveListener dragMoveListener, AdapterView.OnItemClickListener listener) {
        dragGrid.setAdapter(adapter);
        // The adapter also serves as the long-click listener. setupGrid must follow bindViews, and
        // onDataChanged needs the adapter set here.
        dragGrid.setOnItemLongClickListener(adapter);
        dragGrid.setDragMoveListener(dragMoveListener);
        dragGrid.setOnItemClickListener(listener);
    }

    public void showFlagPopup(View itemOptionPanel, int xOffset, int yOffset, int spaceId, FlagPopupWindow.FlagPopupListener additionalPosition) {
        if (itemOptionPanel == null) return;
        // Only LauncherItemView anchors are accepted; any other view is ignored without showing a
        // popup.
        if (!(itemOptionPanel instanceof LauncherItemView)) return;
        LauncherItemView anchorItem = (LauncherItemView) itemOptionPanel;
        // The popup is built once and reused. On dismiss it restores full alpha on every tile and
        // resets its own state. Its content is measured once at creation from the window's width
        // and height.
        if (flagPopup == null) {
            flagPopup = new FlagPopupWindow(activity);
            flagPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setItemsAlpha(1f, null);
                    flagPopup.resetState();
                }
            });
            flagPopup.getContentView().measure(FlagPopupWindow.measureSpec(flagPopup.getWidth()), FlagPopupWindow.measureSpec(flagPopup.getHeight()));
        }
        FlagPopupWindow.AnchorOffset anchorOffset = flagPopup.calculatePosition(xOffset, yOffset, anchorItem);
        flagPopup.setAnimationStyle(anchorOffset.animStyle);
        flagPopup.setPosition(spaceId);
        flagPopup.setListener(additionalPosition);
        // Dims every other tile to half opacity while the anchor tile stays fully opaque.
        setItemsAlpha(0.5f, anchorItem);
        flagPopup.showAsDropDown(anchorItem, anchorOffset.xOffset, anchorOffset.yOffset);
    }


    /**
     * Passing null as against changes every child. Only the child views the grid currently holds
     * are affected.
     */
    public void setItemsAlpha(float alpha, LauncherItemView against) {
        if (dragGrid.getChildCount() > 0) {
            for (int i = 0; i < dragGrid.getChildCount(); i++) {
                View child = dragGrid.getChildAt(i);
                if (child != against) {
                    child.setAlpha(alpha);
                }
            }
        }
    }

    public void onMenuTipClicked() {
    }
}
