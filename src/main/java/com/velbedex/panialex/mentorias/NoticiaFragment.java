/*
 * Shows one news item chosen by the "noti_id" argument, with its text, image, an optional YouTube
 * thumbnail, an optional PDF download and vote buttons. A background thread fetches the item into
 * the static NoticiaViewModel.noticia, and CallbackLoaded fills the views from there, not from its
 * own argument. Votes are sent from further threads through VotarNoticiaViewModel and come back
 * through CallbackVotarPosLoaded or CallbackVotarNegaLoaded. These update the counts, mark the
 * item voted and grey out the other button. GlobalVariables.working serves as the busy flag for
 * all of these calls. The YouTube thumbnail loader is held from onInitializationSuccess until the
 * thumbnail arrives or the view is destroyed.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.helpers.DownloadTask;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.NoticiaViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarNegaCallbackViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarNoticiaViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarPosCallbackViewModel;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.squareup.picasso.Picasso;

public class NoticiaFragment extends Fragment implements GenericCallback, VotarPosCallbackViewModel, VotarNegaCallbackViewModel, YouTubeThumbnailView.OnInitializedListener {

    View v;
    ImageView img;
    TextView txt_titulo, txt_detalle, txt_fecha;
    TextView txt_v_pos, txt_v_nega;
    ImageView imgVotoPos, imgVotoNega;

    View cl_youtube;
    private String from;
    /**
     * News id read from the arguments and passed to the fetch.
     */
    private int noti_id;

    private YouTubeThumbnailView thumbnailView;
    /**
     * Non-null only from a successful thumbnail initialization until the first thumbnail loads or
     * the view is destroyed; each of those paths releases it and sets it back to null.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;

    View clpdf;
    TextView txtPdf;
    View cl_votos;
    View clDetalle;

    public NoticiaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_noticia, container, false);

        ((MainBackActivity) getContext()).SetWindowTitle("Noticia");

        txt_titulo = v.findViewById(R.id.txt_titulo);
        txt_detalle = v.findViewById(R.id.txt_detalle);
        txt_fecha = v.findViewById(R.id.txtfecha);
        txt_v_pos = v.findViewById(R.id.txtVPos);
        txt_v_nega = v.findViewById(R.id.txtVNega);
        img = v.findViewById(R.id.img_preview);
        imgVotoPos = v.findViewById(R.id.imgVotoPos);
        imgVotoNega = v.findViewById(R.id.imgVotoNega);
        cl_youtube = v.findViewById(R.id.cl_youtuve);
        clpdf = v.findViewById(R.id.clPdf);
        txtPdf = v.findViewById(R.id.txtNoticiaPdf);
        cl_votos = v.findViewById(R.id.cl_votos);
        clDetalle = v.findViewById(R.id.clDetalle);

        // All optional sections start hidden. CallbackLoaded shows the votes and detail once data
        // arrives, and shows the video and PDF parts only when those fields are present.
        cl_youtube.setVisibility(View.GONE);
        clpdf.setVisibility(View.GONE);
        cl_votos.setVisibility(View.GONE);
        clDetalle.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            noti_id = bundle.getInt("noti_id");
            from = bundle.getString("from");

            // Set before the thread starts, so vote taps made before the item arrives show the
            // busy message instead of acting.
            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getContext() is read on the worker thread here, so the fragment must still
                    // be attached when the thread starts.
                    NoticiaViewModel.fetch(getContext(), NoticiaFragment.this, noti_id);
                }
            }).start();
        } else {
            // Without arguments nothing is fetched, the busy flag is not set and every section
            // stays hidden.
            Snackbar.make(MainBackActivity.parentView, "bundle = null", Snackbar.LENGTH_SHORT).show();
        }

        return v;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        // Only vs_data being non-null is checked; every field comes from NoticiaViewModel.noticia,
        // so the fetch must have stored the item there.
        if (vs_data != null) {
            txt_titulo.setText(NoticiaViewModel.noticia.getTitulo());
            txt_detalle.setText(NoticiaViewModel.noticia.getDetalle());
            txt_fecha.setText(NoticiaViewModel.noticia.getFecha());
            txt_v_pos.setText(String.valueOf(NoticiaViewModel.noticia.getV_positivo()));
            txt_v_nega.setText(String.valueOf(NoticiaViewModel.noticia.getV_negativo()));

            cl_votos.setVisibility(View.VISIBLE);
            clDetalle.setVisibility(View.VISIBLE);

            // The image is skipped when the path is null, empty or the text "NULL" in any case, so
            // a value such as "null" loads nothing.
            if (
                    NoticiaViewModel.noticia.getImagen() != null &&
                            !NoticiaViewModel.noticia.getImagen().isEmpty() &&
                            !NoticiaViewModel.noticia.getImagen().toUpperCase().equals("NULL")
                    ) {
                int px = GlobalVariables.dpToPx(img.getHeight(), getContext());
                // view not measured yet: fall back to the display width, as the news lists do
                if (px < 1) px = GlobalVariables.dpToPx(getResources().getDisplayMetrics().widthPixels, getContext());

                // The URL is the company path + "/storage" + the stored image path. resize makes
                // the target square; onlyScaleDown keeps smaller images from being enlarged;
                // centerCrop, which needs the resize, fills the square and crops what overflows.
                Picasso.with(getContext())
                        .load(GlobalVariables.empresa.getPath() + "/storage" + NoticiaViewModel.noticia.getImagen())
                        .resize(px, px)
                        .onlyScaleDown()
                        .centerCrop()
                        .into(img);
            }

            // The youtube field is used as the video id both for the thumbnail and for the play
            // intent.
            if (NoticiaViewModel.noticia.getYoutube() != null && !NoticiaViewModel.noticia.getYoutube().isEmpty()) {
                cl_youtube.setVisibility(View.VISIBLE);
                thumbnailView = (YouTubeThumbnailView) v.findViewById(R.id.youtube_thum);
                // Initialization runs asynchronously; its result arrives in
                // onInitializationSuccess or onInitializationFailure on this fragment.
                thumbnailView.initialize(GlobalVariables.youtube_api_key, this);
                View yb_play = v.findViewById(R.id.btn_youtube_play);
                yb_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onYoutubePlay(v);
                    }
                });
            } else {
                cl_youtube.setVisibility(View.GONE);
            }

            if (NoticiaViewModel.noticia.getPdf() != null && !NoticiaViewModel.noticia.getPdf().isEmpty()) {
                clpdf.setVisibility(View.VISIBLE);
                String strTemp = GlobalVariables.empresa.getPath() + "/storage" + NoticiaViewModel.noticia.getPdf();
                txtPdf.setText(GlobalVariables.getFileName(strTemp, 20));
                clpdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // requestPermissions only shows the request and returns, so the check
                        // right after it still sees the old state. A first tap without permission
                        // therefore stops here, and the download starts on a later tap once access
                        // is granted.
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    0);

                            if (ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        }

                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    0);

                            if (ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        }


                        // Passes the stored pdf field, not the full strTemp URL built for the
                        // label.
                        new DownloadTask(getContext(), NoticiaViewModel.noticia.getPdf());
                    }
                });
            } else {
                clpdf.setVisibility(View.GONE);
            }


            // Zero means not yet voted, and only then are vote listeners attached. An item already
            // voted only has the button that was not chosen greyed out.
            if (NoticiaViewModel.noticia.getVotado() == 0) {
                imgVotoPos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!GlobalVariables.working.equals("")) {
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        } else if (GlobalVariables.working == "" && NoticiaViewModel.noticia.getVotado() == 0 && !GlobalVariables.isInvitado(getContext())) {
                            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    VotarNoticiaViewModel.fetchPos(getContext(), NoticiaFragment.this, GlobalVariables.usuario.getId(), NoticiaViewModel.noticia.getId(), "", 0);
                                }
                            }).start();
                        }
                    }
                });

                imgVotoNega.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!GlobalVariables.working.equals("")) {
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        } else if (GlobalVariables.working == "" && NoticiaViewModel.noticia.getVotado() == 0 && !GlobalVariables.isInvitado(getContext())) {
                            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    VotarNoticiaViewModel.fetchNega(getContext(), NoticiaFragment.this, GlobalVariables.usuario.getId(), NoticiaViewModel.noticia.getId(), "", 0);
                                }
                            }).start();
                        }
                    }
                });
            } else {
                if (NoticiaViewModel.noticia.getTipo_voto() != null) {
                    // Type "N" greys the positive button and "P" greys the negative one; a null or
                    // any other type leaves both buttons as they are.
                    if (NoticiaViewModel.noticia.getTipo_voto().equals("N")) {
                        imgVotoPos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreySeparator));
                    }
                    if (NoticiaViewModel.noticia.getTipo_voto().equals("P")) {
                        imgVotoNega.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreySeparator));
                    }
                }
            }
        } else {
            if (vsErrorMessage != "") {
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackVotarPosLoaded(Object vs_data, String vs_Cabecera_Detalle, int vs_pos) {
        if (vs_data != null) {
            ResponseOk response = (ResponseOk) vs_data;
            // Only an "ok" reply raises the shown count, for example from 4 to 5, by a local
            // increment without a refetch. Any other reply still marks the item voted.
            if (response.getMsg().equals("ok")) {
                Log.d("Debug", "Votado pos ok");
                NoticiaViewModel.noticia.setV_positivo(NoticiaViewModel.noticia.getV_positivo() + 1);
                txt_v_pos.setText(String.valueOf(NoticiaViewModel.noticia.getV_positivo()));
            } else {
                Log.d("Debug", "Votado pos = " + response.getMsg());
            }
            // After this, both listeners see getVotado() != 0 and ignore further taps.
            NoticiaViewModel.noticia.setVotado(1);

            // Greys the negative button, the same look a loaded item gets for vote type "P".
            imgVotoNega.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreySeparator));
        }
        else {
            // A null result leaves the item unvoted, so the user can tap again.
            Snackbar.make(MainBackActivity.parentView, "Error, votado pos vacio", Snackbar.LENGTH_SHORT).show();
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackVotarNegaLoaded(Object vs_data, String vs_Cabecera_Detalle, int vs_pos) {
        if (vs_data != null) {
            ResponseOk response = (ResponseOk) vs_data;
            if (response.getMsg().equals("ok")) {
                Log.d("Debug", "Votado nega ok");
                // Same local increment as the positive callback, applied to the negative count.
                NoticiaViewModel.noticia.setV_negativo(NoticiaViewModel.noticia.getV_negativo() + 1);
                txt_v_nega.setText(String.valueOf(NoticiaViewModel.noticia.getV_negativo()));
            } else {
                Log.d("Debug", "Votado nega = " + response.getMsg());
            }
            NoticiaViewModel.noticia.setVotado(1);

            // Greys the positive button, the same look a loaded item gets for vote type "N".
            imgVotoPos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreySeparator));
        }
        else {
            Snackbar.make(MainBackActivity.parentView, "Error, votado nega vacio", Snackbar.LENGTH_SHORT).show();
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A loader whose thumbnail never arrived is released with the view.
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
            youTubeThumbnailLoader = null;
        }
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult errorReason) {
        GlobalVariables.ShowSnackbar("Failed to initialize.");
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader thumbnailLoader) {
        // Kept in the field so that ThumbnailListener and onDestroyView can release it.
        youTubeThumbnailLoader = thumbnailLoader;
        thumbnailLoader.setOnThumbnailLoadedListener(new ThumbnailListener());
        // Starts loading the thumbnail for the stored video id; the result reaches
        // ThumbnailListener.
        youTubeThumbnailLoader.setVideo(NoticiaViewModel.noticia.getYoutube());

        // Tapping the thumbnail behaves like the play button.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onYoutubePlay(view);
            }
        });

        Log.i("youtube", "thum ini ok");
    }

    public void onYoutubePlay(View v) {
        // Plays the video in fullscreen; with finishOnEnd false, the player does not close by
        // itself when the video ends.
        Intent videoIntent = YouTubeIntents.createPlayVideoIntentWithOptions(getContext(),
                NoticiaViewModel.noticia.getYoutube(),
                /* fullscreen */ true,
                /* finishOnEnd */ false);
        startActivity(videoIntent);
    }

    /**
     * An inner class, so it reads and clears the fragment's loader field directly.
     */
    private final class ThumbnailListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView thumbnail, String videoId) {
            // The loader is released after the first thumbnail. The field is set to null so
            // onDestroyView does not release it a second time.
            youTubeThumbnailLoader.release();
            youTubeThumbnailLoader = null;
            Log.i("youtube", "thum load img ok");
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView thumbnail, YouTubeThumbnailLoader.ErrorReason reason) {
            // On an error the loader is kept, and onDestroyView releases it.
            GlobalVariables.ShowSnackbar("Thumbnail to initialize.");
        }
    }
}
