/*
 * Inflates the fragment_grey layout without attaching it to the container and returns that view;
 * the fragment has no fields, listeners or data of its own.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import py.gov.ande.droid.app.ande.R;

public class GreyFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grey, container, false);
        return view;
    }
}
