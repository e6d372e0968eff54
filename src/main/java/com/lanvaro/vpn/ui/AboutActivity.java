/*
 * Shows the about screen and turns its text entries into links. Once the views are bound, it fills
 * in the version line and the service phone label. Each click handler reads the text shown in one
 * of the views and starts an implicit intent from it. The website, English website and community
 * entries open that text as a URI with ACTION_VIEW, and the phone entries open the dialer. Each
 * text view and the layout around it run the same body, so tapping either one does the same thing.
 */
package com.lanvaro.vpn.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.util.WisdombudUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.about)
public class AboutActivity extends BaseActivity {

    @ViewById
    protected TextView aboutVerion;

    @ViewById
    protected RelativeLayout WebsiteForEnglishLayout;

    @ViewById
    protected TextView WebsiteForEnglish;

    @ViewById
    protected TextView technicalCommunityUrl;

    @ViewById
    protected RelativeLayout technicalCommunityUrlLayout;

    @ViewById
    protected TextView websiteValue;

    @ViewById
    protected TextView customerServiceTel;

    @ViewById
    protected RelativeLayout customerServiceTelLayout;

    @AfterViews
    protected void initViews() {
        // The phone label is set here from a string resource because both dialing handlers later
        // read the number back from this view's text.
        customerServiceTel.setText(R.string.customersServerTel);

        // The localized version prefix is joined directly to the version number, with no separator
        // added.
        aboutVerion.setText(getString(R.string.version) + WisdombudUtil.getVersionNumber());
    }

    @Click
    protected void websiteValue() {
        // The label text is used as the URI exactly as shown, so it must carry a scheme such as
        // http. Uri.parse does no validation, and startActivity throws ActivityNotFoundException
        // if no app handles the intent.
        Uri uri = Uri.parse(websiteValue.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click
    protected void websiteRelativeLayout() {
        Uri uri = Uri.parse(websiteValue.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click
    protected void WebsiteForEnglish() {
        Uri uri = Uri.parse(WebsiteForEnglish.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click
    protected void WebsiteForEnglishLayout() {
        Uri uri = Uri.parse(WebsiteForEnglish.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click
    protected void technicalCommunityUrl() {
        Uri uri = Uri.parse(technicalCommunityUrl.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click
    protected void technicalCommunityUrlLayout() {
        Uri uri = Uri.parse(technicalCommunityUrl.getText().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click
    protected void customerServiceTel() {
        // Only the first 12 characters of the label are dialed, so any text after them is dropped.
        // A label shorter than 12 characters makes substring throw
        // StringIndexOutOfBoundsException. ACTION_DIAL only pre-fills the dialer and places no
        // call.
        String tel = customerServiceTel.getText().toString().substring(0, 12);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        startActivity(intent);
    }

    @Click
    protected void customerServiceTelLayout() {
        // Same 12-character cut as the text-view handler, so tapping the row or the label dials
        // the same number.
        String tel = customerServiceTel.getText().toString().substring(0, 12);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        startActivity(intent);
    }

}
