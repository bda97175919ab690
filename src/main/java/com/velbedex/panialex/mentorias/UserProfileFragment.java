/*
 * Shows a user's profile screen. onCreateView reads the target user id from the arguments, starts
 * a background thread that asks UserProfileViewModel to fetch that profile, and then binds and
 * hides the views. The result comes back through UserProfileLoaded, which reads the profile from
 * the shared static UserProfileViewModel.usuario and compares it with the logged-in
 * GlobalVariables.usuario. That comparison decides what is shown: the edit button, the identity
 * and contact fields and the mentor or entrepreneur block appear only on one's own profile, and
 * the message button depends on both users' roles. onCreateView sets the global busy flag and
 * UserProfileLoaded clears it; the edit, message and more-options actions refuse to run while
 * GlobalVariables.working is non-empty.
 */
package com.velbedex.panialex.mentorias;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.models.Emprendedor;
import com.velbedex.panialex.mentorias.view.models.UserProfileCallback;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class UserProfileFragment extends Fragment implements UserProfileCallback, PopupMenu.OnMenuItemClickListener {
    /**
     * Static, so every instance shares it. When it is true, the next successful load drops the
     * cached picture, downloads it again without the cache and resets the flag to false, so each
     * time it is set only one load bypasses the cache.
     */
    public static Boolean imgChange = false;
    /**
     * View references are looked up in onCreateView and shown, hidden or filled by
     * UserProfileLoaded once the profile arrives.
     */
    ImageView img;
    TextView userNmae;
    TextView rol;
    TextView historia;
    View btnSendMsg;
    View txtTituloBiografia;
    TextView cedula;
    TextView f_nacimiento;
    TextView email;
    TextView telefono;
    TextView celular;
    TextView direccion;
    TextView ciudad;
    ImageView imgFace;
    ImageView imgTwitter;
    ImageView imgSkype;
    ImageView imgLinkedin;
    ImageView imgInstagram;
    ImageView imgGoogle;
    ConstraintLayout clFace;
    ConstraintLayout clTwitter;
    ConstraintLayout clSkype;
    ConstraintLayout clLinkedin;
    ConstraintLayout clInstagram;
    ConstraintLayout clGoogle;
    ConstraintLayout cl_userProf_main2;
    ConstraintLayout clCi;
    ConstraintLayout clFechaNac;
    ConstraintLayout clEmail;
    ConstraintLayout clTel;
    ConstraintLayout clCell;
    ConstraintLayout clDir;
    ConstraintLayout clCiudad;
    View lineBio;
    View clPrivado;
    View clSocial;
    ConstraintLayout cl_menEmp;
    TextView txt_menEmp;
    TextView txt_menEmpDesc;
    View txtTituloRedes;

    ConstraintLayout btn_face;
    ConstraintLayout btn_tweeter;
    ConstraintLayout btn_skype;
    ConstraintLayout btn_linkedin;
    ConstraintLayout btn_instagram;
    ConstraintLayout btn_google;

    /**
     * Side length in pixels of the square the profile picture is resized to; it is recomputed on
     * every successful load.
     */
    int px;

    FloatingActionButton btnEdit;
    /**
     * Id of the profile to show, read from the "user_id" argument. With no arguments it stays 0,
     * and that 0 is still fetched and compared with the logged-in id.
     */
    int user_id = 0;
    /**
     * The social handle for each network with a non-empty value is copied here while loading; the
     * click handlers read the handles from the view model again.
     */
    String facebook;
    String twitter;
    String instagram;
    String linkedin;
    String skype;
    String google;


    /**
     * Método del ciclo de vida del fragmento
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return Retorna la vista del fragmento
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_profile, container,
                false);

        ((MainBackActivity)getContext()).SetWindowTitle("Perfil");
        // Marks the app as busy and shows the progress bar. UserProfileLoaded clears this at its
        // end on both success and failure, and the early return below clears it itself.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);

        // A logged-in id of 0 only produces this warning; the screen still goes on loading.
        if (GlobalVariables.usuario.getId() == 0){Toast.makeText(getContext(), "Usuario = 0, vuelba a loguearse",
                Toast.LENGTH_LONG).show();}

        //Leer argumentos
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getInt yields 0 when the key is absent, so a missing id and an explicit 0
            // both take the error path below.
            user_id = bundle.getInt("user_id");
            if (user_id == 0){
                Toast.makeText(getContext(), "Error user_id = 0",
                        Toast.LENGTH_SHORT).show();

                // Returns before the fetch thread starts, so UserProfileLoaded is never called for
                // this view; the busy flag set above is cleared here. The pop is only scheduled,
                // because this runs inside the transaction that shows the fragment.
                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                getActivity().getSupportFragmentManager().popBackStack();
                return v;
            }
        }

        //botones en toolbar
        if (GlobalVariables.usuario.getId() == user_id){
            // Only the fourth flag differs between the two calls: it is true for one's own profile
            // and false for anyone else's.
            MainBackActivity.ToolbarBtnsMan(false, false,
                    false, true, false);
        }else{
            MainBackActivity.ToolbarBtnsMan(false, false,
                    false, false, false);
        }


        //cargar el perfil del usuario en un hilo
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the view model reports back through this fragment's
                // UserProfileCallback implementation, UserProfileLoaded.
                UserProfileViewModel.fetch(UserProfileFragment.this.getContext(), UserProfileFragment.this, user_id);
            }
        };
        Thread userProfileThread = new Thread(task);
        userProfileThread.start();

        /*Iniciar views */
        img = (ImageView) v.findViewById(R.id.imgUser);
        userNmae = (TextView) v.findViewById(R.id.txtUserName);
        rol = (TextView) v.findViewById(R.id.txtNavViewRol);
        historia = (TextView) v.findViewById(R.id.txtHistoria);
        btnSendMsg = v.findViewById(R.id.btnSendMsg);

        cedula = (TextView) v.findViewById(R.id.txtCi);
        f_nacimiento = (TextView) v.findViewById(R.id.txtFechaNac);
        email = (TextView) v.findViewById(R.id.txtEmail);
        telefono = (TextView) v.findViewById(R.id.txtPhone);
        celular = (TextView) v.findViewById(R.id.txtCell);
        direccion = (TextView) v.findViewById(R.id.txtDir);
        ciudad = (TextView) v.findViewById(R.id.txtCiudad);

        clCi = (ConstraintLayout) v.findViewById(R.id.gCi2);
        clFechaNac = (ConstraintLayout) v.findViewById(R.id.gFechaNac2);
        clEmail = (ConstraintLayout) v.findViewById(R.id.clEmail2);
        clTel = (ConstraintLayout) v.findViewById(R.id.clPhone2);
        clCell = (ConstraintLayout) v.findViewById(R.id.clCell);
        clDir = (ConstraintLayout) v.findViewById(R.id.clDir);
        clCiudad = (ConstraintLayout) v.findViewById(R.id.clCiudad2);

        cl_userProf_main2 = (ConstraintLayout) v.findViewById(R.id.cl_userProf_main2);
        // The main block stays hidden until a profile has loaded; UserProfileLoaded makes it
        // visible.
        cl_userProf_main2.setVisibility(View.GONE);

        imgFace = (ImageView) v.findViewById(R.id.imgFacebook);
        imgTwitter = (ImageView) v.findViewById(R.id.imgTwitter);
        imgSkype = (ImageView) v.findViewById(R.id.imgSkype);
        imgLinkedin = (ImageView) v.findViewById(R.id.imgLinkedim);
        imgInstagram = (ImageView) v.findViewById(R.id.imgInstagram);
        imgGoogle = (ImageView) v.findViewById(R.id.imgGoogle);

        clFace = (ConstraintLayout) v.findViewById(R.id.clProfileFace);
        clTwitter = (ConstraintLayout) v.findViewById(R.id.clProfileTwitter);
        clSkype = (ConstraintLayout) v.findViewById(R.id.clProfileSkipe);
        clLinkedin = (ConstraintLayout) v.findViewById(R.id.clProfileLinkedim);
        clInstagram = (ConstraintLayout) v.findViewById(R.id.clProfileInstagram);
        clGoogle = (ConstraintLayout) v.findViewById(R.id.clProfileGoogle);

        clPrivado = (ConstraintLayout) v.findViewById(R.id.clInfoPrivate);
        clSocial = (ConstraintLayout) v.findViewById(R.id.clIncludeSocial);

        cl_menEmp = (ConstraintLayout) v.findViewById(R.id.cl_MenEmp);
        txt_menEmp = (TextView)v.findViewById(R.id.txt_MenEmp);
        txt_menEmpDesc = (TextView)v.findViewById(R.id.txt_MenEmpDesc);

        txtTituloRedes = v.findViewById(R.id.etiRedes);
        txtTituloBiografia = v.findViewById(R.id.Viografia);
        // Uses the same id as cl_userProf_main2, so lineBio and cl_userProf_main2 are the same
        // view and always change visibility together.
        lineBio = v.findViewById(R.id.cl_userProf_main2);

        //btn send msg, no se mostrara hasta que se sepa que el perfil es de un usuario distinto al logueado
        btnSendMsg.setVisibility(View.GONE);
        // The mentor or entrepreneur block starts hidden. Only UserProfileLoaded shows it, for
        // one's own profile with a matching role.
        cl_menEmp.setVisibility(View.GONE);
        lineBio.setVisibility(View.GONE);

        btnEdit = (FloatingActionButton) v.findViewById(R.id.btnEdit);
        // This choice compares the requested id with the logged-in id before any data has arrived.
        // Only the own profile gets a working edit listener.
        if (user_id != GlobalVariables.usuario.getId()){
            btnEdit.setVisibility(View.GONE);
            clPrivado.setVisibility(View.GONE);
        }else{
            btnEdit.setVisibility(View.VISIBLE);
            clPrivado.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While another operation is running, the busy text is shown in a snackbar and
                    // no navigation happens.
                    if (!GlobalVariables.working.equals("")) {
                        // Si está trabajando en una operación
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    } else {


                        UserProfileEditFragment newFragment = new UserProfileEditFragment();

                        Bundle bundle = new Bundle();
                        // The edit screen receives the id of the profile held in the shared view
                        // model, not the local user_id.
                        bundle.putInt("user_id", UserProfileViewModel.usuario.getId());
                        newFragment.setArguments(bundle);

                        FragmentManager fm = ((MainBackActivity) UserProfileFragment.this.getContext()).getSupportFragmentManager();
                        // Added to the back stack so going back returns to this profile.
                        fm.beginTransaction()
                                .replace(R.id.main_container, newFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });
        }
        // Both sections start hidden whichever branch ran above. UserProfileLoaded shows clSocial
        // on every successful load and shows clPrivado again only for one's own profile.
        clPrivado.setVisibility(View.GONE);
        clSocial.setVisibility(View.GONE);

        //Popup menu de más opciones en el perfil
        MainBackActivity.clMore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")) {
                    // Si está trabajando en una operación
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    // The more button belongs to the activity toolbar and is shared. Each profile
                    // view that is created sets its own listener on it, so the most recent one
                    // handles taps.
                    showMenu(MainBackActivity.clMore);
                }

            }
        });

        // These look up the same ids as clFace through clGoogle, so each tap target is the same
        // row whose visibility is set per network in UserProfileLoaded.
        btn_face = (ConstraintLayout) v.findViewById(R.id.clProfileFace);
        btn_tweeter = (ConstraintLayout) v.findViewById(R.id.clProfileTwitter);
        btn_skype = (ConstraintLayout) v.findViewById(R.id.clProfileSkipe);
        btn_linkedin = (ConstraintLayout) v.findViewById(R.id.clProfileLinkedim);
        btn_instagram = (ConstraintLayout) v.findViewById(R.id.clProfileInstagram);
        btn_google = (ConstraintLayout) v.findViewById(R.id.clProfileGoogle);

        return v;
    }

    /**
     * Inflates the more_profile menu into a popup anchored on v; the chosen item is delivered to
     * onMenuItemClick on this fragment.
     */
    public void showMenu(View v) {
        PopupMenu mMore = new PopupMenu(this.getContext(), v);
        mMore.setOnMenuItemClickListener(this);
        mMore.inflate(R.menu.more_profile);
        mMore.show();
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the change-password item, which tells the popup the click was
        // handled; any other id returns false.
        boolean vbOK = true;
        switch (item.getItemId()) {
            case R.id.m_cambiarClave:

                // The change-password screen replaces this one and is added to the back stack, so
                // going back returns to the profile.
                CambiarClaveFragment newFragment = new CambiarClaveFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .replace(R.id.main_container, newFragment)
                        .addToBackStack(null)
                        .commit();
                break;
            default:vbOK=false;
        }

        return vbOK;
    }

    /**
     *
     * Carga los datos de un usuario
     * @param vs_data contiene el objeto Usuario del perfil del usuario
     * @param vsErrorMessage si vs_data es null este objeto contiene el mensaje de error
     */
    @Override
    public void UserProfileLoaded(Object vs_data, String vsErrorMessage) {
        // A null vs_data means the fetch failed. On success the data is read from
        // UserProfileViewModel.usuario rather than from vs_data.
        if (vs_data != null){
            Log.i("Debug", "user profile loaded");

            lineBio.setVisibility(View.VISIBLE);

            // The private section is shown again now that data exists, but only when the requested
            // id is the logged-in user's.
            if (user_id == GlobalVariables.usuario.getId()) {
                clPrivado.setVisibility(View.VISIBLE);
            }

            //botón de mensaje si el perfil es de otro usuario y el rol lo permite
            if (GlobalVariables.usuario.getId() != UserProfileViewModel.usuario.getId() &&
                    (GlobalVariables.usuario.getRol().equals("M") ||
                            GlobalVariables.usuario.getRol().equals("A") ||
                            (GlobalVariables.usuario.getRol().equals("E") && "E".equals(UserProfileViewModel.usuario.getRol())))){
                // Reached for another user's profile when the viewer's role is M or A, or when
                // both users have role E. For example, a viewer with role E looking at a profile
                // with role M goes to the else branch and the button stays hidden.
                btnSendMsg.setVisibility(View.VISIBLE);

                btnSendMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!GlobalVariables.working.equals("")) {// Si está trabajando en una operación
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        } else {
                            MensajeNewFragment newFragment = new MensajeNewFragment();

                            FragmentManager fm = ((MainBackActivity) UserProfileFragment.this.getContext()).getSupportFragmentManager();

                            //Pasa de qué página fue a parar esta clase mediante un argumento
                            Bundle bundle  = new Bundle();
                            // Tells the message screen it was opened from a profile, and passes
                            // the recipient's id and first name.
                            bundle.putString("to", "MensajesProfile");
                            bundle.putInt("to_user_id", UserProfileViewModel.usuario.getId());
                            bundle.putString("user_name", UserProfileViewModel.usuario.getNombre());

                            newFragment.setArguments(bundle);


                            // Unlike the other navigations here, this replace is not added to the
                            // back stack, so it cannot be undone by popping the stack.
                            fm.beginTransaction()
                                    .replace(R.id.main_container, newFragment)
                                    .commit();


                        }
                    }
                });

            } else {

                btnSendMsg.setVisibility(View.GONE);
            }

            clSocial.setVisibility(View.VISIBLE);

            // Joins the company base path, the literal "/storage" and the profile's stored image
            // path by plain concatenation. The same string serves as the cache key that is
            // invalidated below.
            String strUsrImage = GlobalVariables.empresa.getPath() + "/storage" + UserProfileViewModel.usuario.getImg_perfil();
            Log.i("User prof img", strUsrImage);
            px = GlobalVariables.dpToPx( img.getHeight(), getContext());
            // A reply that comes before the first layout finds no height yet; as in NoticiaFragment,
            // the display width stands in (resize refuses 0).
            if (px < 1) px = GlobalVariables.dpToPx(getResources().getDisplayMetrics().widthPixels, getContext());

            cl_userProf_main2.setVisibility(View.VISIBLE);

            if(imgChange){
                imgChange=false;
                // Removes Picasso's memory-cache entry for this URL and loads with NO_CACHE, so a
                // picture replaced under the same URL is shown instead of the old copy.
                Picasso.with(getContext()).invalidate(strUsrImage);
                Picasso.with(getContext()).load(strUsrImage).resize(px, px).onlyScaleDown().centerCrop().error(R.drawable.perfil_griz).placeholder(R.drawable.perfil_griz).transform(new CircleTransform()).networkPolicy(NetworkPolicy.NO_CACHE).into(img);
            }else{
                // This path may use a cached copy. Both paths fit the picture into a px-by-px
                // square that is only ever scaled down, crop it to a circle and show the grey
                // placeholder while loading and on error.
                Picasso.with(getContext()).load(strUsrImage).resize(px, px).onlyScaleDown().centerCrop().error(R.drawable.perfil_griz).placeholder(R.drawable.perfil_griz).transform(new CircleTransform()).into(img);
            }


            userNmae.setText(UserProfileViewModel.usuario.getNombre()+" "+UserProfileViewModel.usuario.getApellido());
            // The label text comes from GlobalVariables.getRolDes; a null role hides the label
            // entirely.
            if (UserProfileViewModel.usuario.getRol() == null){
                rol.setVisibility(View.GONE);
            }else{
                rol.setVisibility(View.VISIBLE);
                rol.setText(GlobalVariables.getRolDes(UserProfileViewModel.usuario));
            }

            // The biography and its title are shown or hidden together. A story that is empty but
            // not null is still shown, with its title.
            if (UserProfileViewModel.usuario.getHistoria() == null){
                historia.setVisibility(View.GONE);
                txtTituloBiografia.setVisibility(View.GONE);

            }else{
                historia.setVisibility(View.VISIBLE);
                txtTituloBiografia.setVisibility(View.VISIBLE);
                historia.setText(UserProfileViewModel.usuario.getHistoria());
            }

            //los datos privados solo se muestran en el perfil propio
            if (GlobalVariables.usuario.getId() != user_id ||
                    UserProfileViewModel.usuario.getCedula() == null || UserProfileViewModel.usuario.getCedula().isEmpty()){
                // Besides the own-profile rule, a null or empty value also hides the row. The next
                // four fields follow the same pattern.
                clCi.setVisibility(View.GONE);
            }else{
                clCi.setVisibility(View.VISIBLE);
                cedula.setText(UserProfileViewModel.usuario.getCedula());
            }

            if (GlobalVariables.usuario.getId() != user_id ||
                    UserProfileViewModel.usuario.getF_nacimiento() == null || UserProfileViewModel.usuario.getF_nacimiento().isEmpty()){
                clFechaNac.setVisibility(View.GONE);
            }else{
                clFechaNac.setVisibility(View.VISIBLE);
                // The stored birth date is reformatted by DateStrToStrddMMyyyy with "-" before
                // display.
                f_nacimiento.setText(GlobalVariables.DateStrToStrddMMyyyy(UserProfileViewModel.usuario.getF_nacimiento(), "-"));
            }

            if (GlobalVariables.usuario.getId() != user_id ||
                    UserProfileViewModel.usuario.getEmail() == null || UserProfileViewModel.usuario.getEmail().isEmpty()){
                clEmail.setVisibility(View.GONE);
            }else{
                clEmail.setVisibility(View.VISIBLE);
                email.setText(UserProfileViewModel.usuario.getEmail());
            }

            if (GlobalVariables.usuario.getId() != user_id ||
                    UserProfileViewModel.usuario.getTelefono() == null || UserProfileViewModel.usuario.getTelefono().isEmpty()){
                clTel.setVisibility(View.GONE);
            }else{
                clTel.setVisibility(View.VISIBLE);
                telefono.setText(UserProfileViewModel.usuario.getTelefono());
            }

            if (GlobalVariables.usuario.getId() != user_id ||
                    UserProfileViewModel.usuario.getCelular() == null || UserProfileViewModel.usuario.getCelular().isEmpty()){
                clCell.setVisibility(View.GONE);
            }else{
                clCell.setVisibility(View.VISIBLE);
                celular.setText(UserProfileViewModel.usuario.getCelular());
            }

            // Unlike the fields above, the address is not limited to one's own profile; only a
            // null or empty value hides it.
            if (UserProfileViewModel.usuario.getDireccion() == null || UserProfileViewModel.usuario.getDireccion().isEmpty()){
                clDir.setVisibility(View.GONE);
            }else{
                clDir.setVisibility(View.VISIBLE);
                direccion.setText(UserProfileViewModel.usuario.getDireccion());
            }

            // Hidden when both city and department are null, or when the city is an empty string
            // even if a department exists. Otherwise the label joins whatever is present:
            // department D with city C gives "D, C", a department alone gives "D", and a city
            // alone gives "C".
            if ((UserProfileViewModel.usuario.getCiudad() == null && UserProfileViewModel.usuario.getDepartamento() == null) ||
                    (UserProfileViewModel.usuario.getCiudad() != null && UserProfileViewModel.usuario.getCiudad().isEmpty())){
                clCiudad.setVisibility(View.GONE);
            }else{
                clCiudad.setVisibility(View.VISIBLE);
                String strCiudadDep = "";
                if (UserProfileViewModel.usuario.getDepartamento() != null){
                    strCiudadDep = UserProfileViewModel.usuario.getDepartamento();
                }

                if (UserProfileViewModel.usuario.getDepartamento() != null &&
                        UserProfileViewModel.usuario.getCiudad() != null){
                    strCiudadDep += ", ";
                }

                if (UserProfileViewModel.usuario.getCiudad() != null){
                    strCiudadDep += UserProfileViewModel.usuario.getCiudad();
                }
                ciudad.setText(strCiudadDep);

            }

            // Becomes true once any network row is shown, so the networks heading appears only
            // when at least one row sits under it.
            boolean tieneRedes = false;
            if (UserProfileViewModel.usuario.getFacebook() == null || UserProfileViewModel.usuario.getFacebook().isEmpty()) {
                clFace.setVisibility(View.GONE);
            } else {
                clFace.setVisibility(View.VISIBLE);
                facebook = UserProfileViewModel.usuario.getFacebook();
                tieneRedes = true;
            }
            if (UserProfileViewModel.usuario.getTwitter() == null || UserProfileViewModel.usuario.getTwitter().isEmpty()) {
                clTwitter.setVisibility(View.GONE);
            } else {
                clTwitter.setVisibility(View.VISIBLE);
                twitter = UserProfileViewModel.usuario.getTwitter();
                tieneRedes = true;
            }
            if (UserProfileViewModel.usuario.getSkype() == null || UserProfileViewModel.usuario.getSkype().isEmpty()) {
                clSkype.setVisibility(View.GONE);
            } else {
                clSkype.setVisibility(View.VISIBLE);
                skype = UserProfileViewModel.usuario.getSkype();
                tieneRedes = true;
            }
            if (UserProfileViewModel.usuario.getLinkedin() == null || UserProfileViewModel.usuario.getLinkedin().isEmpty()) {
                clLinkedin.setVisibility(View.GONE);
            } else {
                clLinkedin.setVisibility(View.VISIBLE);
                linkedin = UserProfileViewModel.usuario.getLinkedin();
                tieneRedes = true;
            }
            if (UserProfileViewModel.usuario.getInstagram() == null || UserProfileViewModel.usuario.getInstagram().isEmpty()) {
                clInstagram.setVisibility(View.GONE);
            } else {
                clInstagram.setVisibility(View.VISIBLE);
                instagram = UserProfileViewModel.usuario.getInstagram();
                tieneRedes = true;
            }

            if (UserProfileViewModel.usuario.getGoogle() == null || UserProfileViewModel.usuario.getGoogle().isEmpty()) {
                clGoogle.setVisibility(View.GONE);
            } else {
                clGoogle.setVisibility(View.VISIBLE);
                google = UserProfileViewModel.usuario.getGoogle();
                tieneRedes = true;
            }

            if (tieneRedes){
                txtTituloRedes.setVisibility(View.VISIBLE);
            }else{
                txtTituloRedes.setVisibility(View.GONE);
            }

            Log.i("Debug", "Click listener set face");

            //AGREGAR CLICK A LOS BOTONES DEL PERFIL
            btn_face.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Log.i("Debug", "Click face");

                 // Each social row opens a view intent for the matching GlobalVariables prefix
                 // followed by the stored handle. Any failure is printed, sent to Crashlytics and
                 // shown in a snackbar instead of ending the app.
                 try{
                     Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                             Uri.parse(GlobalVariables.linkFacebook + UserProfileViewModel.usuario.getFacebook()));
                     startActivity(browserIntent);
                 }catch (Exception ex){
                     ex.printStackTrace();
                     Crashlytics.logException(ex);
                     GlobalVariables.ShowSnackbar(ex.getMessage());
                 }
            }
            });
            btn_tweeter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These listeners are set on every load, even for rows hidden above; a hidden
                    // row cannot be tapped.
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GlobalVariables.linkTwitter + UserProfileViewModel.usuario.getTwitter()));
                        startActivity(browserIntent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        GlobalVariables.ShowSnackbar(ex.getMessage());
                    }
                }
            });
            btn_skype.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{
                        // Skype uses starSkype with a skype: URI instead of a web prefix. Errors
                        // that starSkype does not catch itself are handled by this catch.
                        starSkype(UserProfileViewModel.usuario.getSkype(), getContext());
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        GlobalVariables.ShowSnackbar(ex.getMessage());
                    }
                }
            });
            btn_linkedin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GlobalVariables.linkLinkedin + UserProfileViewModel.usuario.getLinkedin()));
                        startActivity(browserIntent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        GlobalVariables.ShowSnackbar(ex.getMessage());
                    }
                }
            });
            btn_instagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GlobalVariables.linkInstagram + UserProfileViewModel.usuario.getInstagram()));
                        startActivity(browserIntent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        GlobalVariables.ShowSnackbar(ex.getMessage());
                    }
                }
            });
            btn_google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GlobalVariables.linkGoogle + UserProfileViewModel.usuario.getGoogle()));
                        startActivity(browserIntent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        GlobalVariables.ShowSnackbar(ex.getMessage());
                    }
                }
            });

            //si el perfil a cargar es perteneciente al usuario logueado
            if (GlobalVariables.usuario.getId() == UserProfileViewModel.usuario.getId()){

                //si es mentor o emprendedor
                if (UserProfileViewModel.usuario.getRol() != null && (UserProfileViewModel.usuario.getRol().equals("M") || UserProfileViewModel.usuario.getRol().equals("E"))){

                    //si es mentor
                    if (UserProfileViewModel.usuario.getRol().equals("M") //es mentor
                            && UserProfileViewModel.usuario.getEmprendedores()!= null //si la lsita de emprendedores vino sin nullpointer
                            && UserProfileViewModel.usuario.getEmprendedores().length > 0) {//si tiene emprendedores

                        // Only one's own profile with role M and at least one entrepreneur reaches
                        // this point. Each entrepreneur adds first name, space, last name and a
                        // newline, so two entrepreneurs give two lines followed by a trailing
                        // newline.
                        cl_menEmp.setVisibility(View.VISIBLE);
                        txt_menEmp.setText("Tus emprendedores");

                        String strE = "";
                        for(Emprendedor e : UserProfileViewModel.usuario.getEmprendedores()){
                            strE += e.getNombre() + " " + e.getApellido() + "\n";
                        }
                        txt_menEmpDesc.setText(strE);

                        //mostrar emprendedores
                        txt_menEmpDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EmprendedoresFragment fragment = new EmprendedoresFragment();
                                // Uses getFragmentManager, the manager this fragment was added to,
                                // and adds the change to the back stack so going back returns
                                // here.
                                FragmentManager fm = UserProfileFragment.this.getFragmentManager();
                                fm.beginTransaction()
                                        .replace(R.id.main_container, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });

                    }else if (UserProfileViewModel.usuario.getRol().equals("E") && UserProfileViewModel.usuario.getMentor() != null){

                        // An entrepreneur with an assigned mentor sees the mentor's full name, and
                        // tapping it opens that mentor's profile.
                        cl_menEmp.setVisibility(View.VISIBLE);
                        txt_menEmp.setText("Tu mentor");
                        txt_menEmpDesc.setText(UserProfileViewModel.usuario.getMentor().getNombre() + " " +
                                UserProfileViewModel.usuario.getMentor().getApellido());

                        //mostrar mentor
                        txt_menEmpDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens a new instance of this same screen with the mentor's id,
                                // stacked so that going back returns to the entrepreneur's own
                                // profile.
                                UserProfileFragment fragment = new UserProfileFragment();

                                Bundle bundle = new Bundle();
                                bundle.putInt("user_id", UserProfileViewModel.usuario.getMentor().getId());
                                fragment.setArguments(bundle);

                                UserProfileFragment.this.getFragmentManager().beginTransaction()
                                        .replace(R.id.main_container, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
                    }
                }
            }
        }else if(vsErrorMessage != ""){
            // Failure branch: the view model's message is shown in a snackbar, and the profile
            // views keep the hidden state set in onCreateView.
            GlobalVariables.ShowSnackbar(vsErrorMessage);
        }

          // Clears the busy flag and progress bar whether the load succeeded or failed, which
          // re-enables the edit, message and menu actions.
          GlobalVariables.setWorking(false, MainBackActivity.progress_bar);

    }

    /**
     * Abre el cliente de Skype instalado en el equipo mediante el número especificado
     * @param number número de Skype
     * @param ctx contexto actual
     */
    public static void starSkype(String number, Context ctx){
        try {
            Intent sky = new Intent(Intent.ACTION_VIEW);
            // The raw value is appended to the skype: scheme without changes, and the intent goes
            // to whichever installed app handles that scheme.
            sky.setData(Uri.parse("skype:" + number));
            Log.d( "UTILS","tel:" + number);
            ctx.startActivity(sky);
        } catch (ActivityNotFoundException anfe) {
            Log.e("SKYPE CALL", "Skype failed", anfe);

            anfe.printStackTrace();
            Crashlytics.logException(anfe);
            // Only ActivityNotFoundException is caught here, and the user sees a snackbar only
            // when its message contains "No Activity found". Otherwise the failure is just logged
            // and reported.
            if(anfe.getMessage().indexOf("No Activity found") > -1) GlobalVariables.ShowSnackbar("No se encuentra la aplicación de Skype   ");
        }
    }

}
