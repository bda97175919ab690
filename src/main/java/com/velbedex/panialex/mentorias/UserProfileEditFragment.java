/*
 * Edits the current user's profile. The form is filled from UserProfileViewModel.usuario, a
 * gallery image can be picked and previewed, and the save button passes every field and the image
 * path to MainBackActivity.uploadImage. The form is only filled once the city and department lists
 * are available. wakeUp either finds each list already cached in its view model or asks the view
 * model to load it, and the two load callbacks call wakeUp again. Six boolean flags make each step
 * run once however often wakeUp is entered; when both lists are in, the busy indicator is cleared
 * and loadUser fills the widgets.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.view.models.CiudadesCallback;
import com.velbedex.panialex.mentorias.view.models.CiudadesViewModel;
import com.velbedex.panialex.mentorias.view.models.DepartamentosCalback;
import com.velbedex.panialex.mentorias.view.models.DepartamentosViewModel;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;
import com.squareup.picasso.Picasso;

public class UserProfileEditFragment extends Fragment implements DepartamentosCalback, CiudadesCallback {

    /**
     * Static reference to the Context taken in the latest onCreateView. The cancel button and
     * goBack cast it to FragmentActivity and pop the back stack through it, so it has to come from
     * such an activity.
     */
    static Context context;

    EditText
    txtNombre,
    txtApellido,
    txtHistoria,
    txtFacebook,
    txtTwitter,
    txtSkype,
    txtLinkedin,
    txtInstagram,
    txtGoogle,
    txtCi,
    txtTel,
    txtCel,
    txtDireccion;

    Spinner
    txtDepartamento,
    txtRol,
    txtCiudad;

    ImageView imgUser;

    /**
     * Side length used to resize both the stored and the freshly picked profile image. It is the
     * result of GlobalVariables.dpToPx applied to the display width in pixels.
     */
    int px;

    DatePicker
    txtFecha;

    Button
    btnCancelar,
    btnGuardar;

    /**
     * Filesystem path of the image chosen in onActivityResult. It stays null until a pick
     * succeeds, and in that case it is passed to uploadImage unchanged.
     */
    String imagePath;

    /**
     * These adapters stay null when a list never arrives. loadUser checks them for null before
     * selecting the user's city or department.
     */
    ArrayAdapter<String> ciudadAdapter = null;
    ArrayAdapter<String> depAdapter = null;

    View v;
    /**
     * The flags come in one set of three per list. ChkDone means the cached-or-fetch check has
     * run, DoneCallback means the list is available (cached or callback received), and Done means
     * the adapter step has run. wakeUp tests them in that order.
     */
    boolean ciudadesDone, ciudadesChkDone, ciudadesDoneCallback, departamentosDone, departamentosChkDone, departamentosDoneCallback;

    public UserProfileEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);
        context = getContext();

        // The fragment object can outlive its view, so the flags are reset here and each new view
        // repeats the whole load sequence.
        ciudadesDone = false;
        ciudadesChkDone = false;
        ciudadesDoneCallback = false;
        departamentosDone = false;
        departamentosChkDone = false;
        departamentosDoneCallback = false;

        txtDepartamento = (Spinner) v.findViewById(R.id.txtDep);
        txtCiudad = (Spinner) v.findViewById(R.id.txtCiudad);
        imgUser =  (ImageView) v.findViewById(R.id.imgUser);

        txtNombre = (EditText) v.findViewById(R.id.txtNombre);
        txtApellido = (EditText) v.findViewById(R.id.txtApellido);
        txtHistoria = (EditText) v.findViewById(R.id.txtHistoria);
        txtFacebook = (EditText) v.findViewById(R.id.txtFace);
        txtTwitter = (EditText) v.findViewById(R.id.txtTwitter);
        txtSkype = (EditText) v.findViewById(R.id.txtSkype);
        txtLinkedin = (EditText) v.findViewById(R.id.txtLinkedin);
        txtInstagram = (EditText) v.findViewById(R.id.txtInstagram);
        txtGoogle = (EditText) v.findViewById(R.id.txtGoogle);
        txtCi = (EditText) v.findViewById(R.id.txtCi);
        txtTel = (EditText) v.findViewById(R.id.txtTel);
        txtCel = (EditText) v.findViewById(R.id.txtCell);
        txtDireccion = (EditText) v.findViewById(R.id.txtDir);

        txtFecha = (DatePicker) v.findViewById(R.id.txtfecha);

        btnGuardar = (Button) v.findViewById(R.id.btnGuardar);
        btnCancelar = (Button) v.findViewById(R.id.btnCancelar);



        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        px = GlobalVariables.dpToPx(size.x, getContext());

        ImageButton ib =  (ImageButton)  v.findViewById(R.id.imageButton);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-empty GlobalVariables.working string means another operation is in
                // progress. Its text is shown and the pick does not start.
                if(!GlobalVariables.working.equals(""))
                {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else {

                    // Read and then write storage permission are checked before picking. For a
                    // missing one a request is issued and the permission is checked again; if it
                    // is still missing, a message is shown and the pick is abandoned.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UserProfileEditFragment.this.getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                    }

                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UserProfileEditFragment.this.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                    }


                    // The pick intent asks for any image type and is wrapped in a chooser. Request
                    // code 1010 is the one onActivityResult matches on.
                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);

                    Intent chooserIntent = Intent.createChooser(intent, "Elije una imagen");
                    startActivityForResult(chooserIntent, 1010);
                }
            }
        });

        // Missing arguments do not stop the screen. Bundle.getInt returns 0 for an absent key, so
        // a bundle without "user_id" takes the same abort path as an explicit 0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            int user_id = bundle.getInt("user_id");

            // A zero user_id leaves the screen before the save and cancel listeners are attached
            // and before wakeUp runs. The pop is only scheduled, because this runs inside the
            // transaction that shows the fragment.
            if (user_id == 0)
            {
                Snackbar.make(MainBackActivity.parentView, "Error user_id = 0", Snackbar.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
                return v;
            }
        }

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in a fixed order: busy, name, surname, C.I. The first one that
                // fails shows its message and nothing is uploaded.
                if(!GlobalVariables.working.equals(""))
                {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else if (txtNombre.getText().toString().isEmpty())
                {
                    GlobalVariables.ShowSnackbar("Debe cargar un nombre");
                }
                else if (txtApellido.getText().toString().isEmpty())
                {
                    GlobalVariables.ShowSnackbar("Debe cargar un apellido");
                }
                else if (txtCi.getText().toString().isEmpty())
                {
                    GlobalVariables.ShowSnackbar("Debe cargar una C.I.");
                }
                else
                {
                    // Images over 1,000,000 bytes are rejected. The message shows the size in
                    // whole megabytes through integer division, e.g. 3,500,000 bytes gives
                    // 3,500,000/1024/1024 = 3, shown as "3 Mb". If measuring the file throws, the
                    // error is logged and reported, and the upload still goes ahead.
                    if (imagePath != null && !imagePath.isEmpty()) {
                        try {
                            long fz = GlobalVariables.getFileSize(imagePath);
                            if (fz > 0 && fz > 1000000)
                            {
                                GlobalVariables.ShowSnackbar("La imagen es muy grande (" + GlobalVariables.getFileName(imagePath, 10) + " " + String.format("%,d", fz / 1024 / 1024) + " Mb), debe ser menor a 1 Mb");
                                return;
                            }

                        } catch (Exception e) {
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                    }


                    // Department and city ids are looked up from the spinners' selected display
                    // names, not from positions. A spinner left without a list (its load failed)
                    // keeps the profile's own id.
                    MainBackActivity.uploadImage(
                            UserProfileViewModel.usuario.getId(),
                             txtNombre.getText().toString(),
                             txtApellido.getText().toString(),
                             txtCi.getText().toString(),
                             GlobalVariables.DatePikerToStryyyyMMdd(txtFecha,"-"),
                             txtCel.getText().toString(),
                             txtTel.getText().toString(),
                             txtDireccion.getText().toString(),
                             txtHistoria.getText().toString(),
                             txtDepartamento.getSelectedItem() == null ? UserProfileViewModel.usuario.getDepartamento_id() : DepartamentosViewModel.GetDepartamentoId(txtDepartamento.getSelectedItem().toString()),
                             txtCiudad.getSelectedItem() == null ? UserProfileViewModel.usuario.getCiudad_id() : CiudadesViewModel.GetCiudadId(txtCiudad.getSelectedItem().toString()),
                             txtSkype.getText().toString(),
                             txtFacebook.getText().toString(),
                             txtTwitter.getText().toString(),
                             txtGoogle.getText().toString(),
                             txtLinkedin.getText().toString(),
                             txtInstagram.getText().toString(),
                             imagePath );
                }
            }
        });

        // Cancel pops the back stack immediately through the static context, unless an operation
        // is running.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!GlobalVariables.working.equals(""))
                {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    ((FragmentActivity)UserProfileEditFragment.context).getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });

        // The busy indicator is set before wakeUp. If both lists are already cached, finisWakeUp
        // clears it again within this same call; otherwise it stays set until the second load
        // callback arrives.
        GlobalVariables.setWorking(true,MainBackActivity.progress_bar);
        wakeUp();

        return v;
    }

    /**
     * Drives the load sequence and is safe to re-enter. It starts or skips each list load, builds
     * each spinner adapter once its list is available, and fills the form through loadUser when
     * both are done. It is called from onCreateView and from both load callbacks.
     */
    void wakeUp()
    {
        if (!ciudadesChkDone)
        {
            ciudadesChkDone = true;
            // A null list means it has not been loaded yet. getCiudades gets this fragment as its
            // callback, so CiudadesLoaded later sets the DoneCallback flag and re-enters wakeUp.
            if (CiudadesViewModel.ciudades == null)
            {
                CiudadesViewModel.getCiudades(this.context,this);
            }
            else
            {
                ciudadesDoneCallback = true;
            }
        }


        // The Done flag is set before the adapter is built, so a later re-entry does not build it
        // again. The adapter shows the ciudeadesList display strings, which the save handler maps
        // back to ids by name.
        if (ciudadesDoneCallback && !ciudadesDone)
        {
            ciudadesDone = true;

            // If the load ended with no list, the spinner gets no adapter. The step is still
            // marked done, so the sequence can finish.
            if (CiudadesViewModel.ciudades != null )
            {
                try
                {
                    ciudadAdapter = new ArrayAdapter<String>(getContext(),R.layout.my_spinner_item, CiudadesViewModel.ciudeadesList );
                    ciudadAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    txtCiudad.setAdapter(ciudadAdapter);
                }
                catch (Exception e)
                {
                    // Any exception while building the adapter restarts the app through
                    // MainActivity.restart and is reported to Crashlytics.
                    MainActivity.restart();
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }


            }
        }

        // Departments follow the same check, load and callback pattern as cities, with
        // DepartamentosLoaded re-entering wakeUp.
        if (!departamentosChkDone)
        {
            departamentosChkDone = true;

            if (DepartamentosViewModel.departamentos == null)
            {
                DepartamentosViewModel.getDepartamentos(this.context,this);
            }
            else
            {
                departamentosDoneCallback = true;
            }

        }

        if (departamentosDoneCallback && !departamentosDone)
        {

            departamentosDone = true;

            if (DepartamentosViewModel.departamentos != null )
            {
                try
                {
                    depAdapter = new ArrayAdapter<String>(getContext(),R.layout.my_spinner_item,DepartamentosViewModel.departamentosList );
                    depAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    txtDepartamento.setAdapter(depAdapter);
                }
                catch (Exception e)
                {
                    MainActivity.restart();
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

            }
        }

        // finisWakeUp is evaluated on every entry to wakeUp, and its true branch also clears the
        // busy indicator. loadUser therefore runs on each entry after both lists are available.
        if (finisWakeUp())
        {
            Log.i("wakeUp","loadUser");
            loadUser();
        }

    }

    /**
     * Returns true once both DoneCallback flags are set, even when a list came back null. In that
     * case it also turns the busy indicator off.
     */
    boolean finisWakeUp()
    {
        if (ciudadesDoneCallback && departamentosDoneCallback)
        {
            Log.i("finisWakeUp","true");
            GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
            return true;
        }
        else
        {
            Log.i("finisWakeUp","false");
            return false;
        }

    }

    void loadUser(){

        // The image address is the company path, then "/storage", then the stored image value
        // joined as is. For example, a path "P" and an image "/a.jpg" give "P/storage/a.jpg".
        final  String strUsrImage = GlobalVariables.empresa.getPath() + "/storage" + UserProfileViewModel.usuario.getImg_perfil();
        Log.i("User prof img",strUsrImage);

        // The image is resized into a px by px square, never enlarged thanks to onlyScaleDown,
        // centre-cropped and drawn as a circle. The blank profile drawable shows while it loads
        // and if it fails.
        Picasso.with(getContext()).load(strUsrImage).resize(px,px).onlyScaleDown().centerCrop().error(R.drawable.perfil_blanco).placeholder(R.drawable.perfil_blanco).transform(new CircleTransform()).into(imgUser);

        txtNombre.setText(UserProfileViewModel.usuario.getNombre());
        txtApellido.setText(UserProfileViewModel.usuario.getApellido());
        txtHistoria.setText(UserProfileViewModel.usuario.getHistoria());
        txtFacebook.setText(UserProfileViewModel.usuario.getFacebook());
        txtTwitter.setText(UserProfileViewModel.usuario.getTwitter());
        txtSkype.setText(UserProfileViewModel.usuario.getSkype());
        txtLinkedin.setText(UserProfileViewModel.usuario.getLinkedin());
        txtInstagram.setText(UserProfileViewModel.usuario.getInstagram());
        txtGoogle.setText(UserProfileViewModel.usuario.getGoogle());
        txtCi.setText(UserProfileViewModel.usuario.getCedula());
        txtTel.setText(UserProfileViewModel.usuario.getTelefono());
        txtCel.setText(UserProfileViewModel.usuario.getCelular());
        txtDireccion.setText(UserProfileViewModel.usuario.getDireccion());



        // The spinners are set by matching the user's city or department name against the
        // adapter's strings with getPosition. This step needs a non-empty name and a built
        // adapter.
        if (UserProfileViewModel.usuario.getDepartamento() != null && !UserProfileViewModel.usuario.getDepartamento().isEmpty() && depAdapter != null )
        {
            int depPos = depAdapter.getPosition(UserProfileViewModel.usuario.getDepartamento());
            txtDepartamento.setSelection(depPos);
        }

        if (UserProfileViewModel.usuario.getCiudad() != null && !UserProfileViewModel.usuario.getCiudad().isEmpty() && ciudadAdapter != null )
        {
            int ciuPos = ciudadAdapter.getPosition(UserProfileViewModel.usuario.getCiudad());
            txtCiudad.setSelection(ciuPos);
        }


        // The birth date string is parsed once per component. The month is lowered by one because
        // DatePicker months start at zero, e.g. a stored month 3 becomes index 2.
        if (!UserProfileViewModel.usuario.getF_nacimiento().isEmpty())
        {
            txtFecha.updateDate(GlobalVariables.Date_getYear(GlobalVariables.DateStrToDate(UserProfileViewModel.usuario.getF_nacimiento())),
                    GlobalVariables.Date_getMonth(GlobalVariables.DateStrToDate(UserProfileViewModel.usuario.getF_nacimiento()))-1,
                    GlobalVariables.Date_getDay(GlobalVariables.DateStrToDate(UserProfileViewModel.usuario.getF_nacimiento())));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1010 is handled. A cancelled pick leaves imagePath
        // and the preview as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == 1010) {

            if (data == null) {
                //Display an error
                Snackbar.make(MainBackActivity.parentView, "No se encuentra la imagen", Snackbar.LENGTH_INDEFINITE).show();
                return;
            } else {
                Uri selectedImageUri = data.getData();
                // The MediaStore DATA column of the picked content URI is queried to get a
                // filesystem path that can be uploaded and size-checked.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContext().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                // A cursor without rows or without the DATA column counts as no cursor.
                if (cursor != null && (!cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0)) {
                    cursor.close();
                    cursor = null;
                }
                // On success the path is stored, previewed from a file URI with the same sizing
                // and circle crop as loadUser, and the cursor is closed. The view is made visible
                // again in case an earlier failed pick hid it.
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                    Picasso.with(getContext()).load("file://" + imagePath).resize(px, px).onlyScaleDown().centerCrop().error(R.drawable.perfil_blanco).placeholder(R.drawable.perfil_blanco).transform(new CircleTransform()).into(imgUser);

                    Log.i("Info","Imagen elegida. "+imagePath);
                    cursor.close();

                    imgUser.setVisibility(View.VISIBLE);
                } else {
                    // When no path can be read, the preview is hidden and imagePath keeps any
                    // earlier value.
                    imgUser.setVisibility(View.GONE);
                    Snackbar.make(MainBackActivity.parentView, "Imposible cargar la imagen", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * The arguments are not read. wakeUp reads the list from DepartamentosViewModel's static
     * fields, so a failed load still counts as done and only leaves the spinner without an
     * adapter.
     */
    @Override
    public void DepartamentosLoaded(Object vs_data, String vsErrorMessage)
    {
        departamentosDoneCallback = true;
        wakeUp();
    }

    /**
     * This mirrors DepartamentosLoaded for cities. The log line is written after wakeUp, so it
     * appears after any loadUser this callback triggers.
     */
    @Override
    public void CiudadesLoaded(Object vs_data, String vsErrorMessage)
    {
        ciudadesDoneCallback = true;
        wakeUp();
        Log.i("chkCiudadesIsNull","CiudadesLoaded finish x");
    }

    /**
     * Static counterpart of the cancel button. It pops the back stack through the static context
     * without needing a reference to the fragment, and it fails if no view has been created yet.
     */
    public static void goBack()
    {
        ((FragmentActivity)context).getSupportFragmentManager().popBackStackImmediate();
    }
}
