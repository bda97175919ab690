package com.velbedex.panialex.mentorias;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProfileJobsTest extends AppHarness {

    @Test
    public void ownProfileFromDrawer() {
        MainActivity main = loginAs("mentor@mentorias.example", "mentor123");
        main.navView.getMenu().performIdentifierAction(R.id.ml_perfil, 0);
        MainBackActivity back = follow(main, MainBackActivity.class);
        waitFor("the profile", () -> back.findViewById(R.id.cl_userProf_main2) != null && back.findViewById(R.id.cl_userProf_main2).getVisibility() == View.VISIBLE);
        settle(500);
        System.out.println(texts(back.getWindow().getDecorView()));
        System.out.println("working=" + GlobalVariables.working);
    }
}
