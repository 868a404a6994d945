/*
 * Shows a non-cancellable dialog that asks the user to accept a privacy notice before continuing.
 * onCreateView inflates the layout, keeps references to the title, body text and two buttons, and
 * wires their focus and click handlers. onViewCreated then picks English or Chinese text from the
 * device's primary locale and turns the two bracketed notice titles in the body into clickable
 * spans. Button clicks and link clicks are not handled here but forwarded to the host activity
 * through the three listener interfaces, so the host must implement each one the user can trigger.
 */
package app.agreement;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.wuying.cloudphone.R;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class AgreementFragment extends DialogFragment {
    /**
     * Set in onCreateView and cleared in onDestroyView, so these are null whenever the fragment
     * has no view.
     */
    public TextView agreementText;
    public TextView titleText;
    public Button confirmButton;
    public Button rejectButton;

    /**
     * Implemented by the host activity; the UserAgreementLink span passes true and the
     * PrivacyPolicyLink span passes false.
     */
    public interface AgreementListener {
        void onLinkClicked(boolean english);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface RejectListener {
        void onReject();
    }

    /**
     * Gives the reject button a visible focus state: LTGRAY while it holds focus, WHITE once focus
     * moves away.
     */
    private void updateRejectBackground(View itemView, boolean hasFocus) {
        if (hasFocus) {
            rejectButton.setBackgroundColor(Color.LTGRAY);  // 设置背景色为灰色
        } else {
            rejectButton.setBackgroundColor(Color.WHITE);  // 恢复为白色
        }
    }

    private void onRejectClicked(View view) {
        // The host activity must implement RejectListener or this cast throws ClassCastException;
        // a null activity means the fragment is detached and the click is dropped.
        AgreementFragment.RejectListener activity = (AgreementFragment.RejectListener) getActivity();
        if (activity != null) {
            activity.onReject();
        } 
    }

    /**
     * Same focus colouring as updateRejectBackground, applied to the confirm button.
     */
    private void updateConfirmBackground(View itemView, boolean hasFocus) {
        if (hasFocus) {
            confirmButton.setBackgroundColor(Color.LTGRAY);  // 设置背景色为灰色
        } else {
            confirmButton.setBackgroundColor(Color.WHITE);  // 恢复为白色
        }
    }

    private void onConfirmClicked(View view) {
        // As with reject, the host activity must implement ConfirmListener for this cast to
        // succeed.
        AgreementFragment.ConfirmListener activity = (AgreementFragment.ConfirmListener) getActivity();
        if (activity != null) {
            // The clicked view is the confirm button itself, and findViewById matches a view's own
            // id, so this disables it before onConfirm runs and a second tap cannot confirm twice.
            Button button = view.findViewById(R.id.confirm_button);
            if (button != null)
                button.setEnabled(false);
            activity.onConfirm();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // getDialog() is dereferenced here, so the fragment must be shown as a dialog; with both
        // cancel flags off, neither an outside tap nor the back key dismisses it, leaving the user
        // to pick a button.
        this.getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        agreementText = view.findViewById(R.id.agreement);
        titleText = view.findViewById(R.id.titile);
        confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setOnFocusChangeListener((itemView, hasFocus) -> updateConfirmBackground(itemView, hasFocus));
        confirmButton.setFocusable(true);
        // setFocusedByDefault exists only from API 26, but requestFocus runs on every version; the
        // focus listener is attached first, so this initial focus already paints confirm LTGRAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            confirmButton.setFocusedByDefault(true);
        }
        confirmButton.requestFocus();
        confirmButton.setOnClickListener(v -> onConfirmClicked(v));

        rejectButton = view.findViewById(R.id.reject_button);
        rejectButton.setOnFocusChangeListener((itemView, hasFocus) -> updateRejectBackground(itemView, hasFocus));
        rejectButton.setFocusable(true);
        rejectButton.setOnClickListener(v -> onRejectClicked(v));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the view references so the fragment does not keep views alive after its view
        // hierarchy is destroyed.
        super.onDestroyView();
        agreementText = null;
        titleText = null;
        confirmButton = null;
        rejectButton = null;
    } 

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean current_is_english;
        // From API 24 the first entry of the user's locale list decides, earlier versions use the
        // default Locale; only the language code is compared, so en-US and en-GB both count as
        // English.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current_is_english = LocaleList.getDefault().get(0).getLanguage().equals(new Locale("en").getLanguage());
        } else {
            current_is_english = Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage());
        }
        titleText.setText(getTitleText(current_is_english));
        titleText.setTextSize(15.0f);
        titleText.setTextColor(Color.parseColor("#313131"));
        String privacy_text = getPrivacyText(current_is_english);
        // Both link strings are searched for in whichever text was chosen; each must occur in it
        // exactly, since an indexOf result of -1 would give setSpan an invalid range.
        String chinese_link_text = getLinkText(false);
        String eng_link_text = getLinkText(true);
        SpannableString spannableString = new SpannableString(privacy_text);
        // Spans are keyed by string, not by language: in both texts the first notice title gets
        // PrivacyPolicyLink (reporting false) and the second gets UserAgreementLink (reporting
        // true).
        spannableString.setSpan(new PrivacyPolicyLink(this,getActivity(),Color.parseColor("#0075FF"), false), privacy_text.indexOf(chinese_link_text), privacy_text.indexOf(chinese_link_text) + chinese_link_text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UserAgreementLink(this,getActivity(),Color.parseColor("#0075FF"), false), privacy_text.indexOf(eng_link_text), privacy_text.indexOf(eng_link_text) + eng_link_text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        agreementText.setText(spannableString);
        // LinkMovementMethod is what makes ClickableSpan.onClick fire on taps; without it the
        // spans would only be coloured.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setTextColor(Color.parseColor("#313131"));
    }

    /**
     * Body text for the dialog; both variants embed both strings returned by getLinkText, which
     * onViewCreated relies on to place the spans.
     */
    public final String getPrivacyText(boolean eng) {
        // return a text
        if (eng) {
            return "Thank you for using Acme Sky Phone. We will take appropriate measures to ensure the "
                + "security of your personal data.  If you are an end user of a registered member of www.cn-portal.example , you shall" 
                + " read and agree to the"
                + "《无影云手机隐私政策》"
                + ", and if you are an end user of a registered member of Acme Sky International Website (www.intl-portal.example), you shall read and agree to the "
                + "《Acme Sky Elastic Desktop Service Privacy Notice for End Users》"
                + "。"
                + "\r\n";
        } else {
            return "欢迎您使用无影云手机，我们将按照法律法规要求，采取相应安全保护措施，尽力保护您的个人信息安全可控。"
                    + "如您所属的企业用户为示例科技中国站（www.cn-portal.example），请您阅读并同意《无影云手机隐私政策》；"
                    + "如您所属的企业用户为示例科技国际站（www.intl-portal.example）注册用户，请您阅读并同意《Acme Sky Elastic Desktop Service Privacy Notice for End Users》.\r\n";
        }
    }

    /**
     * Returns the exact bracketed substrings that onViewCreated searches for, so any edit here
     * must be matched in getPrivacyText.
     */
    public final String getLinkText(boolean eng) {
        if (eng) {
            return "《Acme Sky Elastic Desktop Service Privacy Notice for End Users》";
        } else {
            return "《无影云手机隐私政策》";
        }
    }
    public final String getTitleText(boolean eng) {
        if (eng) {
            return "Privacy Policy\r\n";
        } else {
            return "隐私政策指引\r\n";
        }
    }
    /**
     * Non-static inner class, so each instance needs an enclosing AgreementFragment; subclasses
     * supply it with fragment.super(...).
     */
    public class ColoredLinkSpan extends ClickableSpan{

        public final Context context;
        public final int color;
        public final boolean underline;

        public ColoredLinkSpan(Context context, int color, boolean underline) {
            this.context = context;
            this.color = color;
            this.underline = underline;
        }

        /**
         * Does nothing; subclasses override it and call it first.
         */
        @Override
        public void onClick(@NonNull View view) {

        }

        /**
         * Applies the stored colour and underline flag when the span's text is drawn;
         * onViewCreated passes false, so the links appear coloured but not underlined.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds){
            ds.setColor(color);
            ds.setUnderlineText(underline);
        }
    }


}
