package com.zenberia.multispace.download;

/**
 * 下载状态。
 */
public interface DownloadStatus {
    /**
     * ERROR code.
     */
    int ERROR = -1;
    /**
     * 未开始(初始状态)
     */
    int IDLE = 0;
    /**
     * 下载中
     */
    int DOWNLOADING = 1;
    /**
     * 等待开始
     */
    int WAITING = 2;
    /**
     * 暂停中
     */
    int PAUSED = 3;
    /**
     * 下载完成
     */
    int COMPLETED = 4;
    /**
     * 下载取消: 删除中
     */
    int CANCELLED = 5;

}
