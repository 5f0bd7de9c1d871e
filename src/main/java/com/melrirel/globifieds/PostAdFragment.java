/*
 * Shows a form for a classified ad with title, body, email, category, up to four pictures and an
 * optional map point, and sends it as a multipart POST to a host built from the city's subdomain.
 * onCreateView wires the views and listeners. The picture and location buttons start other
 * activities, and their results come back through onActivityResult, which fills the per-slot path
 * and flag fields and the coordinate string. Submit checks the text fields, then runs PostAdTask.
 * That task reads the inputs on the UI thread, sends them in the background, and on success clears
 * the form and records the returned ad id in a local SQLite table. The host must be a CityActivity
 * that implements OnFragmentInteractionListener.
 */
package com.melrirel.globifieds;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PostAdFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PostAdFragment extends Fragment {
    /**
     * Set in onCreate only, and only when an arguments bundle exists. It is used both to build the
     * post URL and to tag the saved ad row.
     */
    protected String subdomain;
    /**
     * Coordinates kept as "lat,lng", for example "48.85,2.35". It starts from the activity's
     * locLatLong, is replaced by a point picked on the map, and is restored when the location box
     * is unchecked. The map button and doInBackground both split it on the comma.
     */
    protected String latLng;
    protected String title;
    protected String body;
    protected EditText titleInput;
    protected EditText bodyInput;
    protected EditText emailInput;
    protected Spinner categorySpinner;
    protected String email;
    protected String location;
    /**
     * Holds the key, not the visible label, of the chosen spinner row. Only the spinner listener
     * sets it.
     */
    protected String category;
    protected ProgressDialog progressDialog;
    /**
     * Raw reply text from the server. onPostExecute strips its whitespace and saves it as the ad
     * id.
     */
    protected String responseBody;
    /**
     * Each imagePathN pairs with hasImageN. onActivityResult sets both for slot N, and
     * doInBackground uploads slot N only while its flag is true.
     */
    protected String imagePath1;
    protected boolean hasImage1 = false;
    protected String imagePath2;
    protected boolean hasImage2 = false;
    protected String imagePath3;
    protected boolean hasImage3 = false;
    protected String imagePath4;
    protected boolean hasImage4 = false;
    protected Button selectLocationButton;
    protected CheckBox locationCheckBox;
    protected TextView latLongView;
    /**
     * True only after a point comes back from the map. While it is false, no lat or lng parts are
     * sent.
     */
    protected boolean hasLocation = false;
    protected FirebaseAnalytics analytics;
    /**
     * Most recently started post. It is kept so that onDetach can cancel it.
     */
    private PostAdTask postAdTask;

    public PostAdFragment() {
        // Required empty public constructor
    }

    /**
     * Asks for read access to storage only when it is not yet granted, and does not wait for the
     * answer. The picture buttons open the picker right after this call either way.
     */
    protected void requestStoragePermission() {
        int PERMISSION_ALL = 1;

        if (ContextCompat.checkSelfPermission(getContext(),Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_ALL);
        }
    }

    /**
     * Request codes 1 to 4 are the picture slots set by the four picture buttons, and 999 is the
     * map picker. A cancelled pick or a null intent changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // Turns the picked URI into a file path by looking up the MediaStore row whose _ID
                // is the number taken from the URI. The path is needed because the upload decodes
                // the picture from a file.
                if (requestCode == 1) {
                    ImageView imageView = getActivity().findViewById(R.id.iv_img1);
                    imageView.setImageURI(uri);
                    // The last path segment is a document id of the form "type:number", e.g.
                    // "image:42", or the number itself in a plain MediaStore URI. The part after
                    // any colon is the MediaStore row id used in the query below.
                    String wholeID = uri.getLastPathSegment();
                    String id = wholeID.substring(wholeID.indexOf(':') + 1);
                    String[] column = { MediaStore.Images.Media.DATA };
                    String sel = MediaStore.Images.Media._ID + "=?";
                    // Asks for only the DATA column, which holds the file path of the matching
                    // image row.
                    Cursor cursor = getContext().getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{ id }, null);
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    // Only a matched row sets the path and marks the slot as filled. With no
                    // match, both keep their earlier values while the preview already shows the
                    // new picture.
                    if (cursor.moveToFirst()) {
                        imagePath1 = cursor.getString(columnIndex);
                        hasImage1 = true;
                    }
                    cursor.close();
                }
                // Slots 2 to 4 repeat the slot 1 steps with their own image view and their own
                // fields.
                if (requestCode == 2) {
                    ImageView imageView = getActivity().findViewById(R.id.iv_img2);
                    imageView.setImageURI(uri);
                    String wholeID = uri.getLastPathSegment();
                    String id = wholeID.substring(wholeID.indexOf(':') + 1);
                    String[] column = { MediaStore.Images.Media.DATA };
                    String sel = MediaStore.Images.Media._ID + "=?";
                    Cursor cursor = getContext().getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{ id }, null);
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    if (cursor.moveToFirst()) {
                        imagePath2 = cursor.getString(columnIndex);
                        hasImage2 = true;
                    }
                    cursor.close();
                }
                if (requestCode == 3) {
                    ImageView imageView = getActivity().findViewById(R.id.iv_img3);
                    imageView.setImageURI(uri);
                    String wholeID = uri.getLastPathSegment();
                    String id = wholeID.substring(wholeID.indexOf(':') + 1);
                    String[] column = { MediaStore.Images.Media.DATA };
                    String sel = MediaStore.Images.Media._ID + "=?";
                    Cursor cursor = getContext().getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{ id }, null);
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    if (cursor.moveToFirst()) {
                        imagePath3 = cursor.getString(columnIndex);
                        hasImage3 = true;
                    }
                    cursor.close();
                }
                if (requestCode == 4) {
                    ImageView imageView = getActivity().findViewById(R.id.iv_img4);
                    imageView.setImageURI(uri);
                    String wholeID = uri.getLastPathSegment();
                    String id = wholeID.substring(wholeID.indexOf(':') + 1);
                    String[] column = { MediaStore.Images.Media.DATA };
                    String sel = MediaStore.Images.Media._ID + "=?";
                    Cursor cursor = getContext().getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{ id }, null);
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    if (cursor.moveToFirst()) {
                        imagePath4 = cursor.getString(columnIndex);
                        hasImage4 = true;
                    }
                    cursor.close();
                }
                // The map activity returns a LatLng extra named "picked_point". Its two numbers
                // are joined with a comma, so 48.85 and 2.35 become "48.85,2.35".
                if (requestCode == 999) {
                    if (resultCode == Activity.RESULT_OK) {
                        LatLng pickedPoint = data.getParcelableExtra("picked_point");
                        TextView tvCoord = getView().findViewById(R.id.tvLatLong);
                        latLng = pickedPoint.latitude + "," + pickedPoint.longitude;
                        tvCoord.setText(latLng);
                        // Turns on the lat and lng parts of the next post.
                        hasLocation = true;
                    }
                }
            }


        }
    }

    /**
     * Runs one post. onPreExecute reads the inputs on the UI thread, doInBackground does the
     * network work off it, and onPostExecute reports back on the UI thread. Results travel through
     * the outer fragment's fields, not through task parameters.
     */
    public class PostAdTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The text is copied into fields here because views must not be touched from
            // doInBackground.
            EditText editText = getActivity().findViewById(R.id.txtTitle);
            title = editText.getText().toString();
            editText = getActivity().findViewById(R.id.txtBody);
            body = editText.getText().toString();
            editText = getActivity().findViewById(R.id.txtEmail);
            email = editText.getText().toString();
            // The dialog is not indeterminate and cannot be cancelled by the user. It closes only
            // in onPostExecute or onDetach.
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.posting_ad), getString(R.string.please_wait), false, false);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The location id comes from the host activity at send time, not from the form.
            location = ((CityActivity) getActivity()).locId;
            // This content type, which declares UTF-8, applies only to the title and body parts.
            ContentType contentType = ContentType.create("text/plain", "UTF-8");
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                // Each filled slot is decoded from its file path and compressed again as JPEG at
                // quality 75, then sent as part "imageN" with file name "imageN.jpg". If the file
                // cannot be decoded, decodeFile returns null, the compress call throws, and the
                // post ends as "Error".
                if (hasImage1) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath1);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byte_arr = stream.toByteArray();

                    ByteArrayBody fileBody = new ByteArrayBody(byte_arr, "image1.jpg");
                    entityBuilder.addPart("image1", fileBody);
                }
                if (hasImage2) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath2);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byte_arr = stream.toByteArray();

                    ByteArrayBody fileBody = new ByteArrayBody(byte_arr, "image2.jpg");
                    entityBuilder.addPart("image2", fileBody);
                }
                if (hasImage3) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath3);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byte_arr = stream.toByteArray();

                    ByteArrayBody fileBody = new ByteArrayBody(byte_arr, "image3.jpg");
                    entityBuilder.addPart("image3", fileBody);
                }
                if (hasImage4) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath4);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byte_arr = stream.toByteArray();

                    ByteArrayBody fileBody = new ByteArrayBody(byte_arr, "image4.jpg");
                    entityBuilder.addPart("image4", fileBody);
                }
                // Text parts go in a fixed order: title, body, email, location id and category
                // key.
                StringBody titleBody = new StringBody(title, contentType);
                entityBuilder.addPart("title", titleBody);
                StringBody bodyBody = new StringBody(body, contentType);
                entityBuilder.addPart("body", bodyBody);
                StringBody emailBody = new StringBody(email);
                entityBuilder.addPart("email", emailBody);
                StringBody locationBody = new StringBody(location);
                entityBuilder.addPart("loc", locationBody);
                StringBody categoryBody = new StringBody(category);
                entityBuilder.addPart("cat", categoryBody);
                // Splits the "lat,lng" string, so "48.85,2.35" gives lat "48.85" and lng "2.35".
                if (hasLocation) {
                    StringBody latBody = new StringBody(latLng.split(",")[0]);
                    entityBuilder.addPart("lat", latBody);
                    StringBody lngBody = new StringBody(latLng.split(",")[1]);
                    entityBuilder.addPart("lng", lngBody);
                }
                // The host depends on the city, so a subdomain of "paris" posts to
                // paris.globifieds.com.
                String postUrl = "https://" + subdomain + ".globifieds.com/post_api.php";
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(postUrl);
                entityBuilder.setCharset(StandardCharsets.UTF_8);
                HttpEntity entity = entityBuilder.build();
                post.setEntity(entity);
                // This is a blocking call, allowed here only because it runs on the background
                // thread.
                HttpResponse response = client.execute(post);
                HttpEntity entityResponse = response.getEntity();
                responseBody = EntityUtils.toString(entityResponse);
                // The literal "Success" or "Error" is the only result passed on. onPostExecute
                // compares it against "Success", so both strings must stay in step. Any exception,
                // whether from the network or from decoding, and any reply other than status 200
                // with a numeric ad id, yields "Error" and leaves the form untouched.
                if (response.getStatusLine().getStatusCode() != 200 || !responseBody.replaceAll("\\s+","").matches("\\d+"))
                    return "Error";
                return "Success";
            } catch (Exception ex) {
                return "Error";
            }
        }

        /**
         * Runs on the UI thread with the string returned by doInBackground.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            // Starts from the error message and switches to the success message only when the post
            // succeeded.
            int resultText = R.string.error_posting_ad;
            if (o.toString().equals("Success")) {
                bodyInput.setText("");
                titleInput.setText("");
                emailInput.setText("");
                // If the box was checked, unchecking it also runs its listener, which restores
                // latLng and clears hasLocation.
                locationCheckBox.setChecked(false);
                latLongView.setText("0.0,0.0");
                selectLocationButton.setEnabled(false);
                // Selecting row 0 lets the spinner listener set category to the first key again.
                categorySpinner.setSelection(0);
                // Each preview goes back to the launcher icon, and its flag is cleared. The old
                // paths stay stored but are ignored while the flags are false.
                ImageView imageView = getActivity().findViewById(R.id.iv_img1);
                imageView.setImageResource(R.drawable.ic_launcher_foreground);
                hasImage1 = false;
                imageView = getActivity().findViewById(R.id.iv_img2);
                imageView.setImageResource(R.drawable.ic_launcher_foreground);
                hasImage2 = false;
                imageView = getActivity().findViewById(R.id.iv_img3);
                imageView.setImageResource(R.drawable.ic_launcher_foreground);
                hasImage3 = false;
                imageView = getActivity().findViewById(R.id.iv_img4);
                imageView.setImageResource(R.drawable.ic_launcher_foreground);
                hasImage4 = false;
                // Keeps a local list of the user's own ads in a private database.
                SQLiteDatabase dbAds = getActivity().openOrCreateDatabase("globo_ads.db", Context.MODE_PRIVATE, null);
                // Creates the table on first use, so the insert below never finds it missing.
                dbAds.execSQL("CREATE TABLE IF NOT EXISTS myad (subdomain VARCHAR, title VARCHAR, id INTEGER);");
                // doInBackground has already checked that the reply is only digits, so a reply of
                // " 1234\n" is saved with id 1234 together with the title and subdomain.
                dbAds.execSQL("INSERT INTO myad (id, title, subdomain) VALUES(?,?,?);",
                        new Object[]{ responseBody.replaceAll("\\s+",""), title, subdomain });
                dbAds.close();
                analytics.logEvent("post_ad", null);
                resultText = R.string.ad_posted_successfully;
            }
            // Shows either the success message or the error message.
            Snackbar.make(getView(), resultText, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that the host implements OnFragmentInteractionListener, and throws while attaching if
     * it does not. The interface has no methods, so the check only marks which hosts are allowed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Copies the subdomain and default coordinates from the host CityActivity. Without an
     * arguments bundle, both stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            subdomain = ((CityActivity) getActivity()).subdomain;
            latLng = ((CityActivity) getActivity()).locLatLong;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_post_ad, container, false);

        analytics = FirebaseAnalytics.getInstance(getContext());

        titleInput = view.findViewById(R.id.txtTitle);
        bodyInput = view.findViewById(R.id.txtBody);
        emailInput = view.findViewById(R.id.txtEmail);

        // Each item in the category arrays has the form "key;label". The row shown is "<group
        // name>::label" and the key goes into keys at the same index. For example, "12;Bikes" in
        // the for-sale array shows as the for-sale heading, then "::Bikes", and maps to key "12".
        categorySpinner = view.findViewById(R.id.cat_spinner);
        List<String> jobs = Arrays.asList(getResources().getStringArray(R.array.Jobs));
        List<String> forSale = Arrays.asList(getResources().getStringArray(R.array.For_Sale));
        List<String> localCommunity = Arrays.asList(getResources().getStringArray(R.array.Local_Community));
        List<String> realEstate = Arrays.asList(getResources().getStringArray(R.array.Real_Estate));
        List<String> tempJobs = Arrays.asList(getResources().getStringArray(R.array.Temp_Jobs));
        List<String> services = Arrays.asList(getResources().getStringArray(R.array.Services));
        // These are parallel lists, so a spinner position is also an index into keys. The order of
        // the loops below sets both.
        final List<String> options = new ArrayList<>();
        final List<String> keys = new ArrayList<>();

        for (String item : localCommunity) {
            options.add(getString(R.string.local_community) + "::" + item.split(";")[1]);
            keys.add(item.split(";")[0]);
        }
        for (String item : services) {
            options.add(getString(R.string.services) + "::" + item.split(";")[1]);
            keys.add(item.split(";")[0]);
        }
        for (String item : realEstate) {
            options.add(getString(R.string.real_estate) + "::" + item.split(";")[1]);
            keys.add(item.split(";")[0]);
        }
        for (String item : forSale) {
            options.add(getString(R.string.for_sale) + "::" + item.split(";")[1]);
            keys.add(item.split(";")[0]);
        }
        for (String item : jobs) {
            options.add(getString(R.string.jobs) + "::" + item.split(";")[1]);
            keys.add(item.split(";")[0]);
        }
        for (String item : tempJobs) {
            options.add(getString(R.string.temp_jobs) + "::" + item.split(";")[1]);
            keys.add(item.split(";")[0]);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, options);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(arrayAdapter);
        // Only this listener sets category, using the selected position to look up the matching
        // key.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                category = keys.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Posts only when the body, email and title are all non-empty and the email matches the
        // standard address pattern. Category, pictures and location are not checked.
        Button submitButton = view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!bodyInput.getText().toString().equals("")
                        && !emailInput.getText().toString().equals("")
                        && android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()
                        && !titleInput.getText().toString().equals("")) {
                    // A new task is made for each submit because an AsyncTask instance can run
                    // only once.
                    postAdTask = new PostAdTask();
                    postAdTask.execute("");
                }
                else {
                    Snackbar.make(getView(), R.string.please_fill_all_fields, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // The request code given here is the slot number, and onActivityResult uses it to choose
        // which image view and fields to fill.
        Button imageButton1 = view.findViewById(R.id.btnImg1);
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(intent,getString(R.string.select_picture)), 1);
            }
        });

        // Same as slot 1, but with request code 2.
        Button imageButton2 = view.findViewById(R.id.btnImg2);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(intent,getString(R.string.select_picture)), 2);
            }
        });

        // Same as slot 1, but with request code 3.
        Button imageButton3 = view.findViewById(R.id.btnImg3);
        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(intent,getString(R.string.select_picture)), 3);
            }
        });

        // Same as slot 1, but with request code 4.
        Button imageButton4 = view.findViewById(R.id.btnImg4);
        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(intent,getString(R.string.select_picture)), 4);
            }
        });

        locationCheckBox = view.findViewById(R.id.cbxLocation);
        latLongView = view.findViewById(R.id.tvLatLong);
        selectLocationButton = view.findViewById(R.id.btnSelectLocation);
        
        // The box enables the map button. Unchecking it drops any picked point by restoring the
        // activity's default coordinates and showing "0.0,0.0".
        locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                selectLocationButton.setEnabled(isChecked);
                if (!isChecked) {
                    latLng = ((CityActivity) getActivity()).locLatLong;
                    latLongView.setText("0.0,0.0");
                    hasLocation = false;
                }
            }
        });
        
        // Opens the map centred on the current latLng, passed as two strings. The picked point
        // comes back under request code 999.
        selectLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MapsActivity.class);
                intent.putExtra("latitude", latLng.split(",")[0]);
                intent.putExtra("longitude", latLng.split(",")[1]);
                startActivityForResult(intent, 999);
            }
        });

        return view;
    }

    /**
     * Has no methods. onAttach uses it only to check the type of the host.
     */
    public interface OnFragmentInteractionListener {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A post still running has no form left to clear or report on.
        if (postAdTask != null) {
            postAdTask.cancel(true);
        }
        // Closes a dialog that would otherwise stay on screen, since a cancelled task does not
        // reach onPostExecute, which normally dismisses it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
