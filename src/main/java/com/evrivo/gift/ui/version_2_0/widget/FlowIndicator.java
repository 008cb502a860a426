package com.evrivo.gift.ui.version_2_0.widget;

/**
 * Basic interface for a FlowIndicator.
 * @see ViewFlow.ViewSwitchListener
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    public abstract void setViewFlow(ViewFlow view);
    public abstract void onScrolled(int h, int v, int oldh, int oldv);
}
