package com.miui.torrera.util;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.strategy.ActionBarConfig;
import miuix.appcompat.app.strategy.ActionBarSpec;
import miuix.appcompat.app.strategy.CommonActionBarStrategy;

import app.audio.AudioUtils;

public class TorreRaActionBarStrategy extends CommonActionBarStrategy {
    @Override
    public ActionBarConfig config(ActionBar bar, ActionBarSpec callback) {
        ActionBarConfig config = super.config(bar, callback);
        // A null config from the parent is returned unchanged. Tablets always get a collapsed,
        // non-resizable bar.
        if (config != null && AudioUtils.isTablet()) {
            config.expandState = ActionBarConfig.STATE_COLLAPSE;
            config.resizable = false;
        }
        return config;
    }
}
