/*
 * A custom layout that inflates a fixed ad-style view and fills it from a ResultViewModel. The
 * view has a headline with title, image and optional PR label, two body texts, a main button and
 * an optional sub button. Child views are looked up on first use and cached in fields. The caller
 * sets the tint color and may show the loading indicator while content is prepared. It then calls
 * bindViewModel, which hides the indicator and applies the tint as it stands at that moment. Both
 * buttons forward taps to the same listener method on the view model.
 */
package com.dratefen.stressscan.application.result;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.common.util.ColorHelper;

import com.dratefen.stressscan.R;

public final class InductionNativeAdView extends RelativeLayout {

    private Context mContext;
    /**
     * Color for the title text and the headline bar. It stays 0, a fully transparent ARGB value,
     * until setTintColor is called, and it only reaches the views on the next bindViewModel call.
     */
    private int tintColor;

    private View headlineBar;
    private RelativeLayout headlineArea;
    private TextView adTitle;
    private ImageView adImage;
    private TextView adBodyAbove;
    private TextView adBodyBelow;
    private Button adMainButton;
    private TextView adSubButton;
    private ProgressBar loadIndicator;
    private ImageView prLabel;

    /**
     * Constructor used when the view is inflated from XML; passing 0 as defStyleAttr applies no
     * default style attribute.
     */
    public InductionNativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InductionNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_induction_nativead, this);
        mContext = context;

        // The main button stays hidden until a view model is bound.
        getAdMainButton().setVisibility(View.GONE);
    }

    /**
     * Each getter finds its child once and caches it. If the inflated layout lacks that id,
     * findViewById returns null, nothing is cached, and the lookup runs again on the next call.
     */
    private View getHeadlineBar() {
        if (headlineBar == null) {
            headlineBar = findViewById(R.id.view_ad_headline_bar);
        }
        return headlineBar;
    }

    private RelativeLayout getHeadlineArea() {
        if (headlineArea == null) {
            headlineArea = (RelativeLayout) findViewById(R.id.ly_ad_headline_area);
        }
        return headlineArea;
    }

    private TextView getAdTitle() {
        if (adTitle == null) {
            adTitle = (TextView) findViewById(R.id.tv_ad_title);
        }
        return adTitle;
    }

    private ImageView getAdImage() {
        if (adImage == null) {
            adImage = (ImageView) findViewById(R.id.iv_ad_image);
        }
        return adImage;
    }

    private TextView getAdBodyAbove() {
        if (adBodyAbove == null) {
            adBodyAbove = (TextView) findViewById(R.id.tv_ad_body_above);
        }
        return adBodyAbove;
    }

    private TextView getAdBodyBelow() {
        if (adBodyBelow == null) {
            adBodyBelow = (TextView) findViewById(R.id.tv_ad_body_below);
        }
        return adBodyBelow;
    }

    private Button getAdMainButton() {
        if (adMainButton == null) {
            adMainButton = (Button) findViewById(R.id.btn_ad_main_button);
        }
        return adMainButton;
    }

    private TextView getAdSubButton() {
        if (adSubButton == null) {
            adSubButton = (TextView) findViewById(R.id.tv_ad_sub_button);
        }
        return adSubButton;
    }

    private ProgressBar getLoadIndicator() {
        if (loadIndicator == null) {
            loadIndicator = (ProgressBar) findViewById(R.id.indicator_ad_loading);
        }
        return loadIndicator;
    }

    private ImageView getPrLabel() {
        if (prLabel == null) {
            prLabel = (ImageView) findViewById(R.id.iv_ad_pr);
        }
        return prLabel;
    }

    public final void showLoading() {
        getLoadIndicator().setVisibility(View.VISIBLE);
    }

    public final void bindViewModel(ResultViewModel viewModel) {
        //indicatorを隠す
        hideLoading();

        //テキストカラーを設定
        getAdTitle().setTextColor(tintColor);

        // The title is colored before its text is set, so the tint applies from the first frame it
        // shows.
        getAdTitle().setText(viewModel.getTitle());
        //ヘッドラインエリアの色を設定
        getHeadlineBar().setBackgroundColor(tintColor);

        getAdImage().setImageDrawable(viewModel.getImage());
        getHeadlineArea().setVisibility(View.VISIBLE);

        //PR Labelの表示を設定
        if (viewModel.isPrLabelVisible()) {
            getPrLabel().setVisibility(View.VISIBLE);
        } else {
            getPrLabel().setVisibility(View.GONE);
        }

        //広告本文の設定
        if (viewModel.getBodyBelowMarkup() != null) {
            getAdBodyBelow().setText(ColorHelper.toStyledText(viewModel.getBodyBelowMarkup()));
        } else {
            getAdBodyBelow().setText(viewModel.getBodyBelowText());
        }
        //上段の広告本文の設定
        if (viewModel.getBodyAboveMarkup() != null) {
            getAdBodyAbove().setText(ColorHelper.toStyledText(viewModel.getBodyAboveMarkup()));
        } else {
            getAdBodyAbove().setText(viewModel.getBodyAboveText());
        }

        //ボタンの設定
        getAdMainButton().setVisibility(View.VISIBLE);
        getAdMainButton().setText(viewModel.getMainButtonText());
        // Binding again replaces the earlier click listener, so taps go to the listener of the
        // most recently bound view model.
        getAdMainButton().setOnClickListener(v -> viewModel.getViewListener().onInductionTapped());

        // The sub button shows only for a view model with sub button text; a bind with null text
        // hides it.
        if (viewModel.getSubButtonText() != null) {
            getAdSubButton().setVisibility(View.VISIBLE);
            getAdSubButton().setText(viewModel.getSubButtonText());
            getAdSubButton().setOnClickListener(v -> viewModel.getViewListener().onInductionTapped());
        } else {
            getAdSubButton().setVisibility(View.GONE);
        }
    }

    public final void hideLoading() {
        getLoadIndicator().setVisibility(View.GONE);
    }

    public final int getTintColor() {
        return tintColor;
    }

    /**
     * Call before bindViewModel; changing it afterwards does not recolor views that are already
     * bound.
     */
    public final void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }
}
