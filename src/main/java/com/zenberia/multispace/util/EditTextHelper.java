/*
 * Small view helpers for visibility, detaching and on-screen checks, plus a routine that stops an
 * EditText from offering long-press, text selection and cursor handles. That routine stacks three
 * layers: a long-click listener that consumes the event, an action mode callback that refuses to
 * start, and a touch listener that uses reflection on each press to switch off the hidden editor's
 * insertion and selection controllers. Reflection failures are printed and ignored, so the other
 * layers still apply.
 */
package com.zenberia.multispace.util;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class EditTextHelper {

  private final static Rect tmpRect = new Rect();

  /**
   * Reads TextView's private "mEditor" and sets its two controller flags to false through
   * reflection; a missing field or class only prints a stack trace.
   */
  private static void disableEditorControllers(EditText editText) {
    try {
      Field viewField = TextView.class.getDeclaredField("mEditor");
      viewField.setAccessible(true);
      Object viewObj = viewField.get(editText);

      Class<?> cls = Class.forName("android.widget.Editor");

      Field mInsertionControllerEnabledField = cls.getDeclaredField("mInsertionControllerEnabled");
      mInsertionControllerEnabledField.setAccessible(true);
      mInsertionControllerEnabledField.set(viewObj, false);

      Field mSelectionControllerEnabledField = cls.getDeclaredField("mSelectionControllerEnabled");
      mSelectionControllerEnabledField.setAccessible(true);
      mSelectionControllerEnabledField.set(viewObj, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setVisibleOrGone(View view, boolean visible) {
    view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * The flag's sense is inverted from setVisibleOrGone: true hides the view while keeping its
   * layout space, false shows it.
   */
  public static void setVisibleOrInvisible(View view, boolean invisible) {
    view.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
  }

  public static boolean isVisible(View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Removes every child of the parent, not only this view, so siblings are detached as well.
   */
  public static void detachFromParent(View view) {
    if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeAllViews();
    }
  }

  /**
   * A view counts as fully visible only when its global visible rectangle exists and matches its
   * own width and height; any clipping fails the check, and an empty argument list gives true.
   * tmpRect is shared by every call.
   */
  public static boolean areFullyVisible(View... views) {
    for (View view : views) {
      if (!view.getGlobalVisibleRect(tmpRect) ||
              view.getHeight() != tmpRect.height() ||
              view.getWidth() != tmpRect.width()) {
        return false;
      }
    }
    return true;
  }

  @SuppressLint("ClickableViewAccessibility")
  public static void disableLongClickAndSelection(final EditText editText) {
    if (editText == null) {
      return;
    }
    try {
      editText.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          return true;
        }
      });
      editText.setLongClickable(false);

      // Reapplied on each ACTION_DOWN before the EditText handles the touch; returning false
      // leaves focus and typing working as usual.
      editText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            disableEditorControllers(editText);
          }
          return false;
        }
      });

      editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          // Returning false stops the selection action mode from starting, so no copy or paste bar
          // appears.
          return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
