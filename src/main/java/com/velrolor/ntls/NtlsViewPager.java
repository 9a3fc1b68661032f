/*
 * A TabPageIndicator subclass that logs each selected page position before the standard selection
 * handling runs.
 */
package com.velrolor.ntls;

import android.content.Context;

import com.velrolor.tools.Logger;
import com.viewpagerindicator.TabPageIndicator;

public class NtlsViewPager extends TabPageIndicator {
	
	private Logger logger = Logger.getInstance();

	public NtlsViewPager(Context context) {
		super(context);
	}

	@Override
	public void onPageSelected(int position) {
		logger.log("onPageSelected  position:"+position);
		super.onPageSelected(position);
		
	}
}
