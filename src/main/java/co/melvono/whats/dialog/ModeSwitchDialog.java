/*
 * Shows a bottom-anchored, cancelable sheet for choosing between advanced and basic mode.
 * setupContent reads the stored mode flag to mark the current choice. Tapping either option
 * dismisses the sheet, logs an analytics event and passes the choice to the listener. The dialog
 * only reads the flag, so saving the new mode is up to the listener.
 */
package co.melvono.whats.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;

import co.melvono.whats.R;
import co.melvono.whats.base.BaseDialog;
import co.melvono.whats.config.AppConstants.ModeKeys;

import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.utils.pref.SharedPrefs;

public class ModeSwitchDialog extends BaseDialog {
    private final Context context;
    /**
     * Must not be null, because both option click handlers call it without a check.
     */
    private final ModeSwitchListener listener;

    public ModeSwitchDialog(Context context, final ModeSwitchListener listener) {
        super(context, Gravity.BOTTOM, R.style.dialogStyle);
        this.context = context;
        this.listener = listener;
        setContentView(R.layout.dialog_mode_switching);
    }

    @Override
    protected void setupContent() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // With no saved value this is true, so the advanced option is shown as current.
        boolean isAdvanced = SharedPrefs.getBoolean(ModeKeys.MODE_ADVANCED_KEY, true);

        // Swaps the icon pair so that exactly one of the two images uses its _h drawable, matching
        // the stored mode.
        if (isAdvanced) {
            ((ImageView) findViewById(R.id.ivModeAdvanced)).setImageResource(R.drawable.ic_mode_advanced_h);
            ((ImageView) findViewById(R.id.ivModeBasic)).setImageResource(R.drawable.ic_mode_basic);
        } else {
            ((ImageView) findViewById(R.id.ivModeAdvanced)).setImageResource(R.drawable.ic_mode_advanced);
            ((ImageView) findViewById(R.id.ivModeBasic)).setImageResource(R.drawable.ic_mode_basic_h);
        }
        // The checkbox selection mirrors the icons, so exactly one of the two is selected.
        findViewById(R.id.cbAdvanced).setSelected(isAdvanced);
        findViewById(R.id.cbBasic).setSelected(!isAdvanced);
        findViewById(R.id.ivClose).setOnClickListener(view -> dismiss());
        // Dismisses before notifying the listener, so the listener runs while the sheet is already
        // closing.
        findViewById(R.id.vModeAdvanced).setOnClickListener(view -> {
            dismiss();
            FirebaseStatistics.getInstance().sendEventWithValue("web_switch_dialog_click", "action", "advanced");
            listener.onModeSelected(true);
        });

        findViewById(R.id.vModeBasic).setOnClickListener((view) -> {
            dismiss();
            FirebaseStatistics.getInstance().sendEventWithValue("web_switch_dialog_click", "action", "basic");
            listener.onModeSelected(false);
        });
    }

    /**
     * Receives true for advanced and false for basic.
     */
    public interface ModeSwitchListener {
        void onModeSelected(boolean isAdvanced);
    }
}
