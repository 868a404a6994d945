/*
 * Clickable span for the second notice title in the agreement text; a tap reports true through the
 * host activity's AgreementListener.onLinkClicked and is ignored when the fragment has no
 * activity.
 */
package app.agreement;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public class UserAgreementLink extends AgreementFragment.ColoredLinkSpan{
    public final AgreementFragment fragment;

    public UserAgreementLink(AgreementFragment fragment, Context context, int textColor, boolean needUnderlined) {
        fragment.super(context, textColor, needUnderlined);
        this.fragment = fragment;
    }
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        AgreementFragment.AgreementListener activity = (AgreementFragment.AgreementListener) fragment.getActivity();
        if (activity != null) {
            activity.onLinkClicked(true);
        }
    }

}
