/*
 * Drives a login-and-connect screen. It restores saved credentials, fetches a server list over
 * HTTP into lists held by the Application object, and on a tap posts the credentials, parses the
 * JSON reply, saves account data and launches a permission activity with a profile built from the
 * chosen server address. A VPNConnector is created in onResume and unbound in onPause, and it
 * calls updateUI on service updates; updateUI switches the button label, the traffic figures and
 * whether the fields can be edited, according to the connection state. SharedPreferences carry
 * state across these paths: the remember flag, credentials, the server spinner index, expiry data
 * and a connection flag. The connect button stays disabled until a server list has been parsed.
 */
package com.elroro.mavpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.openconnect.Application;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home_Fragment extends Fragment {

    public static int NOTIFICATION_ID = 1;
    /**
     * Set in onResume and released in onPause, so it is only usable while the fragment is resumed;
     * its service field is null until binding completes, which the click handler reports as
     * Loading....
     */
    private VPNConnector mConn;
    private EditText password, username;
    private CheckBox rememberPin;
    private TextView loginTxtView, expired_on;
    private TextView daysLeftTxtView;
    private TextView settingsTxtView;
    private TextView downloadSpeed;
    private TextView uploadSpeed;
    private TextView downloadVolume;
    private TextView uploadVolume;
    private boolean connectionStatus = false;
    private Context context;
    private Spinner dynamicSpinner;
    /**
     * Rebuilt on every successful server-list response, wrapping the shared application.items
     * list.
     */
    private ArrayAdapter<String> adapter;
    private List<String> idserverList;
    private Application application;
    private ProgressBar progressBar;
    private Spinner leftSpinner;
    private TextView emailView;
    private Button signInButton;
    /**
     * Index into application.idserverList of the chosen server; restored from the
     * TdynamicSpinnerPosition preference, updated on each spinner selection, and reset to 0 when a
     * freshly loaded list is too short for it.
     */
    private Integer dynamicSpinnerPosition;
    /**
     * Owned by this fragment: created in onCreateView and stopped in onDestroyView, and all three
     * request builders enqueue on it.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        rememberPin = view.findViewById(R.id.radioButton);
        password = view.findViewById(R.id.password);
        username = view.findViewById(R.id.username);
        // The later callbacks use this application context for preferences, the request queue,
        // adapters and toasts.
        context = getActivity().getApplicationContext();
        requestQueue = Volley.newRequestQueue(context);

        rememberPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                if (rememberPin.isChecked()){
                    editor.putString("rememberPIN", "1");
                }else {
                    editor.putString("rememberPIN", "0");
                }

                // commit writes synchronously, so the flag is stored before the next read in
                // getOCSVpnServerList or in the next onCreateView.
                editor.commit();
            }
        });


        // The flag defaults to "1" when it was never set, so a fresh install starts with remember
        // on and fills both fields with the stored credentials, which are empty strings until
        // parseData saves a login.
        if(PreferenceManager.getDefaultSharedPreferences(context).getString("rememberPIN", "1").equals("1")){
            rememberPin.setChecked(true);
            String usernameOC = PreferenceManager.getDefaultSharedPreferences(context).getString("usernameOC", "");
            String passwordOC = PreferenceManager.getDefaultSharedPreferences(context).getString("passwordOC", "");
            this.username.setText(usernameOC);
            this.password.setText(passwordOC);

        }else{
            rememberPin.setChecked(false);
        }

        idserverList = new ArrayList<>();
        loginTxtView = view.findViewById(R.id.btn_login);
        progressBar = view.findViewById(R.id.progressBar);

        // Tints the indeterminate progress drawable by multiplying the primary-dark colour over
        // its own pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        settingsTxtView = view.findViewById(R.id.btn_settings);

        settingsTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-fetches the server list; the shared lists are cleared first and the spinner
                // refills from the response.
                getOCSVpnServerList();
            }
        });

        // The server-list response handler is the only place that enables this button.
        loginTxtView.setEnabled(false);

        loginTxtView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    // Checks run in order: empty fields, then an unbound service, then the state.
                    // Only state 6 starts a login; any other state stops the VPN.
                    if(password.getText().toString().isEmpty() || username.getText().toString().isEmpty()){
                        showToast("Fill in the blanks!");
                    }else {
                        if(mConn.service == null){
                            showToast("Loading...");
                        }else {
                            // The login is asynchronous: parseData runs when the reply arrives and
                            // only then starts the VPN. The label stays Connecting... until
                            // updateUI or an error handler rewrites it.
                            if(mConn.service.getConnectionState() == 6){
                                showToast("Please do not use one PIN on two Mobiles");
                                loginTxtView.setText("Connecting...");
                                loginUser();
                            }else {
                                loginTxtView.setText("Disconnecting...");
                                // updateUI rewrites this label once the service reports state 6.
                                mConn.service.stopVPN();
                            }
                        }
                    }
            }
        });

        daysLeftTxtView = view.findViewById(R.id.profileExpireDays);
        expired_on = view.findViewById(R.id.expired_on);
        downloadSpeed = view.findViewById(R.id.textDownloadKb);
        uploadSpeed = view.findViewById(R.id.textUploadKb);
        downloadVolume = view.findViewById(R.id.textDownloadMb);
        uploadVolume = view.findViewById(R.id.textUploadMb);
        application = (Application) getActivity().getApplication() ;

        dynamicSpinner = view.findViewById(R.id.spinneright);
        leftSpinner = view.findViewById(R.id.spinnerleft);

        // Two fixed labels for the left spinner; no listener is attached and its selection is not
        // read anywhere in this class.
        String[] arraySpinner = new String[]{
                "Etisalat", "Du"
        };
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, arraySpinner);
        leftSpinner.setAdapter(arrayAdapter);

        // The index is stored as a string, so Integer.valueOf parses it; a missing key gives 0,
        // the first server.
        dynamicSpinnerPosition = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("TdynamicSpinnerPosition", "0"));
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                                       long id) {
                // Each selection is persisted at once so the index survives a restart; parseData
                // reads this field to pick the server address.
                dynamicSpinnerPosition = pos;

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("TdynamicSpinnerPosition", String.valueOf(pos));
                editor.commit();

                // On selecting a spinner item
                String item = (String) adapterView.getItemAtPosition(pos);
                // Showing selected spinner item
                Log.v("item",item);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {


            }


        });


        // Shows the cached days and expiry before any network reply; the list fetch that follows
        // is what enables the button.
        setExpireDate();
        getOCSVpnServerList();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Stops the dispatchers of this fragment's queue before the view goes away; the next
        // onCreateView creates a new queue.
        requestQueue.stop();
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new connector is made on each resume and released in onPause, and its onUpdate
        // callback forwards every service update to updateUI.
        mConn = new VPNConnector(context, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
    }

    @Override
    public void onPause()
    {
        // The active dialog begun in updateUI is stopped before the connector unbinds.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    private void updateUI(OpenVpnService service)
    {
        // Only states 5 and 6 change the screen; any other value leaves the labels as they are.
        int conn = service.getConnectionState();

        // Runs on every update with the hosting activity, so the fragment must still be attached
        // when this is called.
        service.startActiveDialog(getActivity());

        // The stored connection flag, "0" or "1", makes the fields lock or unlock once per change
        // of state rather than on every update.
        String connection  = PreferenceManager.getDefaultSharedPreferences(context).getString("connection","0");

        if (conn == 5) {

            getString(R.string.state_connected_to, service.profile.getName());

            // The same rx and tx byte counters are formatted twice, with the second argument true
            // for the kb rows and false for the mb rows.
            downloadSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
            uploadSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, true));
            downloadVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            uploadVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
            loginTxtView.setText("Connected");
            loginTxtView.setBackgroundResource(R.drawable.rounded_border9);

            // Only on the change from "0": the flag flips to "1" and both credential fields are
            // locked and dimmed to half alpha.
            if(connection.equals("0")){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("connection", "1");
                editor.commit();
                username.setFocusable(false);
                username.setEnabled(false);

                password.setFocusable(false);
                password.setEnabled(false);
                username.setAlpha(0.5f);
                password.setAlpha(0.5f);
            }

            connectionStatus = true;
        }

        if(conn == 6){
            // Fixed zero labels replace the counters while the state is 6.
            uploadVolume.setText("0 mbps");
            downloadVolume.setText("0 mbps");
            uploadSpeed.setText("0 kbps");
            downloadSpeed.setText("0 kbps");
            loginTxtView.setText("Connect");
            loginTxtView.setBackgroundResource(R.drawable.rounded_border8);


            // On the change back, the fields are unlocked at full alpha and the expiry display is
            // set to its zero text. The saved days and expired_on preferences are left as they
            // are, so setExpireDate on the next view shows them again.
            if(connection.equals("1")){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("connection", "0");
                editor.commit();
                username.setEnabled(true);
                username.setAlpha(1f);
                password.setAlpha(1f);
                password.setEnabled(true);
                username.setFocusable(true);
                username.setFocusableInTouchMode(true);
                password.setFocusableInTouchMode(true);
                password.setFocusable(true);
                daysLeftTxtView.setText("0 DAYS");
                expired_on.setText("00/00/0000");
            }
            connectionStatus = false;
        }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getActivity(), text,  Toast.LENGTH_SHORT);
        // getView can return null for a default text toast on newer Android releases, hence the
        // check; when a view is present, its first child is cast to TextView and centred.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        if (toastLayout != null && toastLayout.getChildCount() > 0) {
            TextView apiToastText = (TextView) toastLayout.getChildAt(0);
            apiToastText.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    //parse json data
    public void parseData(String result){
        result = result.trim();
        try {
            JSONObject loginData = new JSONObject(result);
            // When api_status is "0", the reply's message is shown and nothing is saved or
            // started.
            if (loginData.getString("api_status").equals("0")) {
                showToast(loginData.getString("message"));
            } else {
                String usernameInLogin = loginData.getString("username");
                // The password saved below is the text typed in the field; the reply supplies only
                // the username, expiry and days.
                String passwordInLogin = password.getText().toString();
                String expired_on = loginData.getString("expired_on");
                String days = loginData.getString("days");

                if (usernameInLogin.isEmpty()) {
                    showToast("Please input the correct PINCODE!");
                } else {

                    // days is parsed as an int, so a negative count such as "-3" stops here while
                    // "0" still goes on.
                    if (Integer.valueOf(days) < 0) {
                       showToast("Your account was expired!");
                    } else {

                        if (password.getText().toString().equals(passwordInLogin)) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // Only the part before the first space is kept and dashes become
                            // slashes, so a value shaped YYYY-MM-DD hh:mm:ss is stored as
                            // YYYY/MM/DD.
                            editor.putString("expired_on", expired_on.split(" ")[0].replace("-", "/"));
                            editor.putString("usernameOC", usernameInLogin);
                            editor.putString("days", days);
                            editor.putString("passwordOC", passwordInLogin);
                            editor.putString("idserver", "");
                            editor.commit();

                            // The address comes from the shared list that getOCSVpnServerList
                            // fills, indexed by the spinner position; with 3 entries and position
                            // 2, the third address is used.
                            if (application.idserverList.isEmpty()) {
                                showToast("no available vpn server");
                            } else {
                                String serverip = application.idserverList.get(dynamicSpinnerPosition);
                                setExpireDate();
                                // ProfileManager.create builds a profile from the bare address,
                                // and startVPN passes on only its UUID.
                                startVPN(ProfileManager.create(serverip));
                            }

                        } else {
                           showToast("Please input the correct PINCODE!");
                        }
                    }
                }


            }

        }
        catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply or a missing key puts the label back to Connect so the user can
            // tap again.
            loginTxtView.setText("Connect");
        }

    }


    //save device token on the server

    void callAPI(final String token)
    {
        // Values are read once into finals here because getParams runs later, when Volley builds
        // the request body, not when the request is enqueued.
        final String password = this.password.getText().toString().trim();
        final String username = this.username.getText().toString().trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://vpn-panel.example/updatedevicetoken.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loginTxtView.setText("Connect");


                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("password",password);
                params.put("username",username);
                params.put("token",token);
                return params;
            }
        };

        // Each call reports a 50000 ms timeout, and retry rethrows at once, so no second attempt
        // is made and the first failure reaches the error listener.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);
    }

    private  void startVPN(VpnProfile profile) {

        // GrantPermissionsActivity receives only the profile's UUID, under a key made from the
        // package name plus ".UUID".
        Intent intent = new Intent(context,GrantPermissionsActivity.class);

        intent.putExtra(context.getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction("android.intent.action.MAIN");
        startActivity(intent);

    }

    private void setExpireDate(){
        // The defaults give "0 DAYS" and "00/00/0000" before any login has saved values.
        String daysLeft = PreferenceManager.getDefaultSharedPreferences(context).getString("days", "0") + " DAYS";
        daysLeftTxtView.setText(daysLeft);

       String date =  PreferenceManager.getDefaultSharedPreferences(context).getString("expired_on", "00/00/0000");
        expired_on.setText(date);
    }
    // log in with the entered credentials
    private void loginUser(){
        // Trimmed values are posted, while parseData later saves the untrimmed field text as the
        // password.
        final String password = this.password.getText().toString().trim();
        final String username = this.username.getText().toString().trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://vpn-panel.example/phcyber2019.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Every outcome of a successful HTTP reply is decided in parseData.
                        parseData(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts included, only reset the label; no toast is
                        // shown.
                        loginTxtView.setText("Connect");


                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("password",password);
                params.put("username",username);
                return params;
            }
        };

        // Same one-shot policy as in callAPI: a 50000 ms timeout and no retry.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);
    }

    // fetch the VPN server list
    private void getOCSVpnServerList() {
        // Works directly on lists owned by the Application object, so parseData sees the same
        // entries. Clearing them here leaves them empty until a reply arrives, and a connect
        // attempt in that gap gets the no-server toast.
        final ArrayList<String> items=application.items;
        final List<String> idserverList = application.idserverList;
        items.clear();
        idserverList.clear();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://vpn-panel.example/serverinfo.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server signals an empty list with a JSON string literal, compared
                        // here including its quotes; the button keeps whatever enabled state it
                        // had.
                        if (response.equals("\"no available vpn server\"")) {
                            Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(response);
                                // Clearing again keeps names and addresses aligned by index even
                                // if another response filled the lists after this request was
                                // sent.
                                items.clear();
                                idserverList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject serverObject = jsonArray.getJSONObject(i);
                                    // name and ip are added at the same index, so spinner position
                                    // i maps to address i in parseData.
                                    items.add(serverObject.getString("name"));
                                    idserverList.add(serverObject.getString("ip"));
                                }
                                adapter = new ArrayAdapter<String>(context,
                                        R.layout.simple_spinner_item, items);
                                dynamicSpinner.setAdapter(adapter);
                                // A saved index past the end is reset; with 2 servers and a saved
                                // index of 3, the test 1 < 3 holds and the first server is used.
                                if (application.idserverList.size()-1 < dynamicSpinnerPosition){
                                    dynamicSpinnerPosition = 0;
                                }

                                // The saved selection is applied only when remember is on.
                                if(PreferenceManager.getDefaultSharedPreferences(context).getString("rememberPIN", "1").equals("1")){
                                    dynamicSpinner.setSelection(dynamicSpinnerPosition);

                                }
                                adapter.notifyDataSetChanged();

                                // Any parsed list, even an empty one, enables the button;
                                // parseData handles the empty case with a toast.
                                loginTxtView.setEnabled(true);

                            } catch (JSONException e) {
                                // Malformed JSON can leave the lists partly filled and the button
                                // in its previous state.
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "No connection to the VPN panel", Toast.LENGTH_LONG).show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // No form fields are sent; the POST body is empty.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);
    }


}
