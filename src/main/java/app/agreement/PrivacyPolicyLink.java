/*
 * Clickable span for the first notice title in the agreement text; a tap calls the host activity's
 * AgreementListener.onLinkClicked with false, so the host must implement that interface for the
 * cast to succeed.
 */
package app.agreement;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public class PrivacyPolicyLink extends AgreementFragment.ColoredLinkSpan  {

    public final AgreementFragment fragment;

    public PrivacyPolicyLink(AgreementFragment fragment, Context context, int textColor, boolean needUnderlined) {
        fragment.super(context, textColor, needUnderlined);
        this.fragment = fragment;
    }

    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        AgreementFragment.AgreementListener activity = (AgreementFragment.AgreementListener) fragment.getActivity();
        if (activity != null) {
            activity.onLinkClicked(false);
        }
    }
}
