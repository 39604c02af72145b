/*
 * Positions a one-time guide overlay beside the last tile of the app grid and then reveals it.
 * MainPageController posts an instance to the grid, so it runs on the UI thread after work already
 * queued there. The guide's untranslated screen positions are cached in the controller's arrays
 * and reused on later runs. The overlay's top marker and bottom panel are then offset relative to
 * the last tile and to the main content area.
 */
package com.zenberia.multispace;

import android.view.View;
import android.widget.GridView;

import com.unity3d.tools.device.ScreenUtils;

/**
 * Places the add-flag guide next to the last grid item. Needs inflateAddFlagGuide and
 * inflateMainContent to have run, and only acts for 1 to 12 items.
 */
class FlagGuidePositioner implements Runnable {


    final MainPageController controller;

    FlagGuidePositioner(MainPageController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // A missing adapter counts as zero items, so the guide is skipped rather than throwing.
        int count = controller.dragGrid.getAdapter() == null ? 0 : controller.dragGrid.getAdapter().getCount();
        if (count > 0 && count <= 12) {
            GridView grid = controller.dragGrid;
            // ViewGroup.getChildAt returns null for index -1, so a grid with no children laid out
            // yet ends the run here.
            View child = grid.getChildAt(grid.getChildCount() - 1);
            if (child == null) {
                return;
            }
            int x = 0;
            int y = 0;
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            // An x of 0 means "not measured yet". Positions are read before any translation is
            // applied, so every offset below is measured from the views' layout origin.
            if (controller.addFlagGuideTopLocation[0] == 0 || controller.addFlagGuideBottomLocation[0] == 0) {
                controller.addFlagGuideTop.getLocationOnScreen(controller.addFlagGuideTopLocation);
                controller.addFlagGuideBottom.getLocationOnScreen(controller.addFlagGuideBottomLocation);
            }
            // For example, a tile at screen x 300, a guide at x 100 and 23dp equal to 46px at
            // density 2 give a translation of 246.
            x = (location[0] - controller.addFlagGuideTopLocation[0] + ScreenUtils.dp2px(controller.activity, 23.0F));
            y = (location[1] - controller.addFlagGuideTopLocation[1] + ScreenUtils.dp2px(controller.activity, 50.0F));
            // 设置参照物的位置
            controller.addFlagGuideTop.setTranslationX(x);
            controller.addFlagGuideTop.setTranslationY(y);
            // 设置显示内容的位置
            controller.addFlagGuideBottom.setTranslationY(y);
            int[] mainContentLoc = new int[2];
            controller.mainContent.getLocationOnScreen(mainContentLoc);
            // 最后一个 item 在左半边时，提示内容与主内容左边对齐
            if (child.getRight() < controller.dragGrid.getWidth() / 2) {
                int left = mainContentLoc[0];
                controller.addFlagGuideBottom.setTranslationX(left - controller.addFlagGuideBottomLocation[0]);
            }
            // 最后一个 item 在右半边时，提示内容与主内容右边对齐
            else if (child.getLeft() > controller.dragGrid.getWidth() / 2) {
                int end = mainContentLoc[0] + controller.mainContent.getWidth();
                controller.addFlagGuideBottom.setTranslationX(end - (controller.addFlagGuideBottomLocation[0] + controller.addFlagGuideBottom.getWidth()));
            }
            controller.addFlagTips.setVisibility(View.VISIBLE);
            // Tapping the revealed overlay hides it again through the controller.
            controller.addFlagTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.hideAddFlagGuide();
                }
            });
        }
    }

}
