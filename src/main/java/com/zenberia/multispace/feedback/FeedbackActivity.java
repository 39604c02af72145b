/*
 * Collects a feedback message and an optional contact, checks them, and passes the text to an
 * email app supplied by FeedbackManager. The send button runs submitFeedback, which requires a
 * network and a trimmed length of 20 to 1000 characters. It then stores the text in the static
 * feedbackText, saves the contact through FeatureFlags, and calls shareFeedback. shareFeedback
 * finishes the activity when there are no apps, sends directly when there is one, and otherwise
 * opens FeedbackDialog, whose choice comes back through onItemSelected. The back key and the nav
 * button both go through onBackPressed, which asks for confirmation while unsent text remains.
 */
package com.zenberia.multispace.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.util.injection.ViewById;
import com.zenberia.multispace.util.injection.ViewInjector;
import com.unity3d.tools.device.NetworkUtil;
import com.unity3d.tools.device.analytics.StatisticsHelper;
import com.unity3d.tools.device.collections.Mapper;

import java.util.List;

import org.json.JSONObject;

/**
 * Listens both to clicks on its own views and to item choices from FeedbackDialog, so the send
 * button and the app chooser both route back into this activity.
 */
public class FeedbackActivity extends AppCompatActivity implements View
        .OnClickListener, FeedbackDialog.ItemSelectListener {

    @ViewById(R.id.editor)
    EditText editor;
    @ViewById(R.id.editor_contact)
    EditText contactEditor;
    @ViewById(R.id.nav_back)
    View     navBack;
    @ViewById(R.id.btn_send)
    Button   sendButton;
    @ViewById(R.id.tv_facebook_join)
    TextView facebookJoinView;
    @ViewById(R.id.ll_sending_tips)
    View sendingTips;
    @ViewById(R.id.iv_circle)
    ImageView circleIcon;

    //标记反馈是否被发送
    private boolean           feedbackSent;
    /**
     * Created lazily on the first toggle and then reused, so the listener is attached only once.
     */
    private FeedbackDialog    feedbackDialog;
    /**
     * Static, so onItemSelected can still read the text submitted earlier; sendCallback resets it
     * to an empty string when a send fails.
     */
    private static  String    feedbackText;
    private static  String    savedContact;

    /**
     * Must run after ViewInjector.inject in onCreate, because the annotated view fields are not
     * assigned before that.
     */
    private void initViews() {
        //富文本数据 设置Facebook连接TextView数据
        String facebookNameColor = getString(R.string.feedback_gz_facebook) +
                "<font color='#19affe'> <u>"
                + getString(R.string.app_name)
                + "</u></font>";
        // Html.fromHtml turns the font and u tags into styled spans, so the app name appears
        // coloured and underlined after the plain prefix.
        facebookJoinView.setText(Html.fromHtml(facebookNameColor));

        //预先填上最近一次正确发送的联系方式
        String lastSendContact = FeatureFlags.getFeedbackContact();

        // The contact field is prefilled only when a contact was saved by an earlier successful
        // submit.
        if (!TextUtils.isEmpty(lastSendContact)) {
            contactEditor.setText(lastSendContact);
        }

        navBack.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        facebookJoinView.setOnClickListener(this);
    }

    public static Intent createIntent() {
        Intent intent = new Intent(MultiSpaceApplication.getInstance(), FeedbackActivity.class);

        // NEW_TASK is required because the intent is built on the application context, which is
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    private void toggleFeedbackDialog() {
        if (feedbackDialog == null){
            feedbackDialog = new FeedbackDialog(this);
            feedbackDialog.setItemSelectListener(this);
        }

        if (feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        } else {
            feedbackDialog.show();
        }
    }

    private void startSendingAnimation() {
        sendingTips.setVisibility(View.VISIBLE);

        // Pivot 0.5 RELATIVE_TO_SELF on both axes spins the icon about its own centre, one full
        // turn per 1000 ms, repeating without end.
        Animation rotate = new RotateAnimation(0,
                360,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
        );
        rotate.setDuration(1000);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        circleIcon.startAnimation(rotate);
    }

    /**
     * Returns without doing anything when the dialog was never created or is already hidden.
     */
    private void dismissDialog() {
        if (feedbackDialog == null) {
            return;
        }
        if (!feedbackDialog.isShowing()) {
            return;
        }
        feedbackDialog.dismiss();
    }

    private void hideKeyboard() {
        // The decor view's token is used, so the keyboard closes whichever of the two editors has
        // focus.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null){
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void shareFeedback() {
        List<FeedbackItem> feedbackItems = FeedbackManager.getInstance().loadEmailApps();
        // For example, one email app sends feedbackText straight to it, while three apps open the
        // chooser dialog.
        if (feedbackItems == null || feedbackItems.size() == 0){
            finish();
        }else if (feedbackItems.size() == 1){
            FeedbackManager.getInstance().sendFeedback(feedbackItems.get(0), feedbackText);
        }else {
            toggleFeedbackDialog();
        }
    }

    private void stopSendingAnimation() {
        // The null checks let this run even when view injection has not filled these fields.
        if (circleIcon != null) {
            circleIcon.clearAnimation();
        }
        if (sendingTips != null) {
            sendingTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // Closes the soft keyboard before the window goes away, for every exit path including the
        // confirmation dialog.
        hideKeyboard();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        String editorContent = editor.getText().toString().trim();

        // Text is trimmed first, so whitespace-only input exits without a prompt; after a submit,
        // feedbackSent skips the prompt as well.
        if (!feedbackSent && !TextUtils.isEmpty(editorContent)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.feedback_exit_prompt_msg)
                    .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        // Cancel only closes the prompt and leaves the activity open.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create().show();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_back:
                onBackPressed();
                break;
            case R.id.btn_send:
                submitFeedback();
                break;
            case R.id.tv_facebook_join:
                openFacebook(this);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Injection has to come before initViews, which dereferences the injected views.
        ViewInjector.inject(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the callback reference when the activity is destroyed.
        sendCallback = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed here, returning true, so it always goes through the
            // confirmation logic instead of the default handling.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any spinner each time the activity comes back to the foreground, for example
        // after returning from an email app.
        stopSendingAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the chooser when the activity stops, so it is not left showing behind another app.
        dismissDialog();
    }

    /**
     * Each failed check shows a toast and returns before any state is changed. Only input that
     * passes every check reaches the state updates at the end.
     */
    void submitFeedback() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this,
                    getString(R.string.network_send_error), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        String editorContent = editor.getText().toString().trim();
        String contactContent = contactEditor.getText().toString().trim();

        if (TextUtils.isEmpty(editorContent)) {
            Toast.makeText(this,
                    getString(R.string.empty_feedback), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        //len<20
        if (editorContent.length() < 20) {
            // For example, 15 characters gives need = 5, which is formatted into the lack-words
            // message.
            int need = 20 - editorContent.length();
            String lackWords = String.format(getString(R.string.feedback_lack_words), need);
            Toast.makeText(this, lackWords, Toast.LENGTH_SHORT).show();
            return;
        }

        //len>1000
        if (editorContent.length() > 1000) {
            Toast.makeText(this,
                    getString(R.string.feedback_limit_words), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The text must be stored before shareFeedback, because both the direct send and
        // onItemSelected read feedbackText.
        feedbackSent = true;
        feedbackText = editorContent;
        savedContact = contactContent;
        // Persisted so that initViews can prefill the same contact the next time the screen opens.
        FeatureFlags.setFeedbackContact(contactContent);
        hideKeyboard();
        shareFeedback();
    }

    /**
     * On a response, stops the spinner. A non-null response that contains an errno key shows the
     * success toast and finishes. A null response, or one without that key, clears feedbackText,
     * shows the failure toast and keeps the screen open.
     */
    Mapper<JSONObject, Void> sendCallback = new Mapper<JSONObject, Void>() {
        @Override
        public Void apply(JSONObject data) {
            // Skips all UI work when the activity is already finishing.
            if(isFinishing()) {
                return null;
            }

            stopSendingAnimation();

            if (data != null && data.has("errno")) {
                // The toast uses the application context so it can still show after finish() is
                // called.
                Toast.makeText(MultiSpaceApplication.getInstance(),
                        getString(R.string.feedback_suc), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                feedbackText = "";

                Toast.makeText(MultiSpaceApplication.getInstance(),
                        getString(R.string.feedback_fail), Toast.LENGTH_SHORT)
                        .show();
            }
            return null;
        }
    };

    /**
     * Logs a click statistic and then opens a page with ACTION_VIEW. getPackageInfo throws when
     * the named package is not installed, and that exception, or any other thrown inside the try
     * block, sends control to the web URL instead.
     */
    public static void openFacebook(Context context) {
        StatisticsHelper.getInstance().sendNormalStatistics(
                "feedback",
                "gz_feedback_click",
                false
        );
        Intent i = new Intent(Intent.ACTION_VIEW);
        // If a Facebook app is installed, use it. Otherwise, launch a browser
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String FACEBOOK_URL = "fb://page/123456789012345";
            i.setData(Uri.parse(FACEBOOK_URL));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(i);
        } catch (Exception e) {
            String FACEBOOK_URL = "https://www.facebook.com/examplepage/";
            i.setData(Uri.parse(FACEBOOK_URL));
            context.startActivity(i);
        }
    }

    @Override
    public void onItemSelected(FeedbackItem item) {
        // A null item is ignored and nothing is sent.
        if (item == null)
            return;

        FeedbackManager.getInstance().sendFeedback(item, feedbackText);

    }
}
