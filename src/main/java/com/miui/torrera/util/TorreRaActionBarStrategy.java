package com.miui.torrera.util;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.strategy.CommonActionBarStrategy;

import q1.a_2;
import q1.b_2;

import app.audio.AudioUtils;

public class TorreRaActionBarStrategy extends CommonActionBarStrategy {
    @Override
    public a_2 config(ActionBar bar, b_2 callback) {
        a_2 config = super.config(bar, callback);
        // A null config from the parent is returned unchanged. Fields b and c are overridden only
        // on tablets.
        if (config != null && AudioUtils.isTablet()) {
            config.b = 0;
            config.c = false;
        }
        return config;
    }
}
