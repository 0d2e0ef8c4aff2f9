package com.miui.torrera.soundid.util;

// 状态
public enum Status {
    /**
     * Declaration order sets ordinal() values; reordering changes them.
     */
    STATUS_NO_READY,   // 状态未准备完成
    STATUS_READY,      // 状态准备完毕
    STATUS_START,      // 开始
    STATUS_STOP        // 停止
}
