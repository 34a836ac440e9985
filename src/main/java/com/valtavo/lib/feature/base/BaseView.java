package com.valtavo.lib.feature.base;

/** What every screen's view interface is; presenters hold one while it is attached. */
public interface BaseView {
}
