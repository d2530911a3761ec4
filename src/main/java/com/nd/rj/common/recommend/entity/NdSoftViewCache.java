/*
 * Wraps one list item view and finds its download button, image, title and content children by id
 * on every call, without storing them. The no-argument constructor leaves baseView null, so
 * setBaseView must run before any getter, or the lookup throws NullPointerException.
 */
package com.nd.rj.common.recommend.entity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.rj.common.R;

public class NdSoftViewCache {
	private View baseView;

	public NdSoftViewCache() {
	}

	public NdSoftViewCache(View baseView) {
		this.baseView = baseView;
	}

	public View getBaseView() {
		return baseView;
	}

	public RelativeLayout getBtnSoftDownload() {
		return (RelativeLayout) baseView.findViewById(R.id.SoftDownloadId);
	}

	public ImageView getImageView() {
		return (ImageView) baseView.findViewById(R.id.image);
	}

	public TextView getTvTitle() {
		return (TextView) baseView.findViewById(R.id.titleId);
	}

	public TextView getTvContent() {
		return (TextView) baseView.findViewById(R.id.contenId);
	}

	public void setBaseView(View baseView) {
		this.baseView = baseView;
	}

}
