/*
 * Shows one image file in a zoomable PhotoView inside DetailActivity. getInstance stores the File
 * in the fragment arguments. onCreate hides the action bar and finishes the activity when no
 * arguments were supplied. onViewCreated loads the file by URI.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class ViewImage extends Fragment {

    public static final String TAG = "image";
    /**
     * Host activity, set in onAttach and cleared in onDetach; onCreate casts it to DetailActivity
     * and may finish it.
     */
    private Activity activity;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * File is Serializable, so it can go into the Bundle directly; onViewCreated reads it back
     * under the same "image" key.
     */
    public static ViewImage getInstance(File file) {
        ViewImage fragment = new ViewImage();
        Bundle bundle = new Bundle();
        bundle.putSerializable("image", file);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to DetailActivity and hides its action bar so the image fills the screen.
        ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }

        // Without arguments there is no file to show, so the host activity is finished.
        if(getArguments() == null){
            Log.d("traza", "finish");
            activity.finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        PhotoView imageHelp = view.findViewById(R.id.photo_view);
        // Checked again here because finish() does not stop the fragment lifecycle from reaching
        // onViewCreated.
        if(getArguments()!=null){
            File f = (File) getArguments().getSerializable("image");
            imageHelp.setImageURI(Uri.fromFile(f));
        }
    }
}
