package com.valtavo.lib.feature.paywall;

import com.valtavo.lib.feature.base.BasePresenter;
import com.valtavo.lib.feature.removead.RemoveAdPresenter;
import com.valtavo.lib.feature.removead.RemoveAdView;

/**
 * Presenter of the remove-ads paywall (RemoveAdFragment): it only holds the view while it is
 * shown; prices and purchases go through BillingClientHelper in the fragment.
 */
public class PaywallPresenterImpl extends BasePresenter<RemoveAdView> implements RemoveAdPresenter {
}
