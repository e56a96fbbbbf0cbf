/*
 * Stand-in for the country picker view of com.github.joielechong:countrycodepicker, which no
 * registry here serves. It shows the selected country's calling code and reads the phone number
 * from the text view registered with it, parsed by libphonenumber-android. Only the members the
 * app calls exist.
 */
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

public class CountryCodePicker extends TextView {
    private final PhoneNumberUtil phoneUtil;
    private String nameCode;
    private TextView numberView;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneUtil = PhoneNumberUtil.createInstance(context);
        String country = Locale.getDefault().getCountry();
        setCountryForNameCode(country.isEmpty() ? "US" : country);
    }

    /** Registers the text view the number is typed in. */
    public void registerPhoneNumberTextView(EditText numberView) {
        this.numberView = numberView;
    }

    public String getSelectedCountryNameCode() {
        return nameCode;
    }

    public void setCountryForNameCode(String nameCode) {
        this.nameCode = nameCode.toUpperCase(Locale.ROOT);
        setText("+" + phoneUtil.getCountryCodeForRegion(this.nameCode));
    }

    /** The number in E.164 form, or null when no text view is registered or it does not parse. */
    public String getNumber() {
        if (numberView == null) {
            return null;
        }
        try {
            return phoneUtil.format(phoneUtil.parse(numberView.getText().toString(), nameCode),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
