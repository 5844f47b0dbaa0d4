/*
 * Inflates the fragment_red layout and returns it, without finding any views or adding listeners,
 * so everything the screen shows comes from that layout resource.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import py.gov.ande.droid.app.ande.R;

public class RedFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_red, container, false);

        return view;
    }
}
