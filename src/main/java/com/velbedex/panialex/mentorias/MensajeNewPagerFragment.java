/*
 * Hosts a two-tab pager for contacting one user: a message form and a meeting request form. On
 * each view creation it copies the recipient id and name from its arguments into public static
 * fields that MensajeNewFragment reads in its default mode. Because the child pages read those
 * statics, the host's onCreateView must run before they build their views.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MensajeNewPagerFragment extends Fragment {

    ViewPager viewPager;
    FragmentPagerAdapter fragmentPagerAdapter;
    public static String toUserName;
    public static int toUser_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mensaje_new_pager, container, false);

        Bundle bundle = this.getArguments();

        // getInt returns 0 when "to_user_id" is missing, which fails the check below and shows the
        // error.
        toUser_id = bundle.getInt("to_user_id");
        toUserName = bundle.getString("user_name");
        if (toUser_id<1) {
            GlobalVariables.ShowSnackbar("Error no se puede obtener el user_id");
        }

        if (viewPager == null){
            viewPager = (ViewPager) v.findViewById(R.id.MensajeViewpager);
        }

        // The adapter is created and attached only once per fragment instance, and child pages
        // come from the child fragment manager.
        if (fragmentPagerAdapter == null){
            fragmentPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(fragmentPagerAdapter);
        }

        return v;
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        int nro_pages = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return nro_pages;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 occur because getCount returns 2; any other position falls
            // back to the message page.
            switch (position) {
                case 0:
                    return MensajeNewFragment.newInstance(0, "Mensaje");
                case 1:
                    return SolicitudReunionFragment.newInstance(1, "Agenda");
                default:
                    return MensajeNewFragment.newInstance(0, "Mensaje");
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = "Mensaje";
                    break;
                case 1:
                    title = "Agenda";
            }
            return title;
        }
    }
}
