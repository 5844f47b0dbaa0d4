/*
 * Shows three circular images and swaps the fragment inside the container fragment_below_id
 * according to which image is tapped: the first shows a GreyFragment, the second a RedFragment and
 * the third a FacturaFragment. The activity itself is the one click listener for all three.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.hdodenhof.circleimageview.CircleImageView;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.fragments.FacturaFragment;
import py.gov.ande.droid.app.ande.fragments.GreyFragment;
import py.gov.ande.droid.app.ande.fragments.RedFragment;

public class ScrollMenuActivity extends AppCompatActivity implements View.OnClickListener
{
    CircleImageView profile1;
    CircleImageView profile2;
    CircleImageView profile3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scroll_menu);

        profile1 = (CircleImageView)findViewById(R.id.profile_image1);
        profile2 = (CircleImageView)findViewById(R.id.profile_image2);
        profile3 = (CircleImageView)findViewById(R.id.profile_image3);


        profile1.setOnClickListener(this);
        profile2.setOnClickListener(this);
        profile3.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // A fresh transaction is started per tap. Replace removes whatever fragment the container
        // holds, so one is shown at a time and each tap builds a new instance without earlier
        // state. A view matching none of the images leaves the transaction uncommitted.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Create a Fragment

        if(view.equals(profile1))
        {
            GreyFragment greyFragment = new GreyFragment();
            transaction.replace(R.id.fragment_below_id, greyFragment);
            transaction.commit();
        }
        else if(view.equals(profile2))
        {
            RedFragment redFragment = new RedFragment();

            transaction.replace(R.id.fragment_below_id, redFragment);
            transaction.commit();
        }
        else if(view.equals(profile3))
        {
            FacturaFragment facturaFragment = new FacturaFragment();

            transaction.replace(R.id.fragment_below_id, facturaFragment);
            transaction.commit();

        }
    }
}
