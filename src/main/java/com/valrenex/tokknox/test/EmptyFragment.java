/*
 * Test-only fragment whose content is a single bare View made from the inflater's context; the
 * container and saved state are ignored.
 */
package com.valrenex.tokknox.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * For test purpose only.
 * 
 */
public class EmptyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}
}
