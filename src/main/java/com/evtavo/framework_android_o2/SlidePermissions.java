package com.evtavo.framework_android_o2;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.paolorotolo.appintro.ISlidePolicy;

import java.util.ArrayList;
import java.util.List;

import uk.co.o2.android.mynetwork.R;

/**
 * Onboarding slide with one checkbox per permission. Moving on is never blocked. The PERMS type
 * also shows a grant-all button that asks for the ungranted runtime permissions in one request,
 * with request code 10000.
 */
public class SlidePermissions extends Fragment implements ISlidePolicy {

    private int layoutResId;
    private ListView permissionList;
    private PermissionAdapter adapter;
    private Button grantButton;
    private List<Permission> permissions;
    private Type type;

    /**
     * Holds the individual permissions for this slide
     */
    private class Permission {

        private String[] permissionNames;
        private boolean granted;
        private int iconRes;
        private String title, description;
        private int requestCode;

        /**
         * The grant state is read here, so entries must be built while the fragment is attached.
         * Subclasses pass null names and override isGranted, and this call runs the override, so
         * the base loop never sees null.
         */
        Permission(int requestCode, String title, @DrawableRes int iconRes, String description, String[] permissionNames) {
            this.requestCode = requestCode;
            this.title = title;
            this.iconRes = iconRes;
            this.description = description;
            this.permissionNames = permissionNames;
            this.granted = isGranted();
        }

        /**
         * @return true if the requested permissions are granted
         */
        boolean isGranted() {
            // Every named permission must be granted; an empty array counts as granted.
            for (String permissionName : permissionNames) {
                if (ContextCompat.checkSelfPermission(getContext(), permissionName) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        }

        /**
         * request this particular permission
         */
        void requestPermission() {
            // The answer arrives in onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(getActivity(), permissionNames, this.requestCode);
        }

        void showSettingsDialog() {
            // prompt the user with a dialog
            new MaterialDialog.Builder(getContext())
                    .title(this.title)
                    .content("This permission is required, you must enable it through the settings page" +
                            "\nClick 'Permissions' then scroll down to permissions and enable " + this.title)
                    .theme(Theme.LIGHT)
                    .positiveText("Permissions")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                            intent.setData(uri);
                            // Coming back from the app details page triggers onResume, which
                            // rereads every grant state.
                            startActivityForResult(intent, Permission.this.requestCode);
                        }
                    })
                    .show();
        }

        void refreshGranted() {
            this.granted = isGranted();
        }
    }

    /**
     * Permission you have to request through your apps settings
     */
    private class OverlayPermission extends Permission {

        @RequiresApi(api = Build.VERSION_CODES.O)
        OverlayPermission(String title, @DrawableRes int iconRes, String description) {
            // -1 never goes to the permission API. This entry changes only through system
            // settings, and findByPermission skips it because its names are null.
            super(-1, title, iconRes, description, null);
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        boolean isGranted() {
            // Only the system setting counts; there is no runtime permission to check.
            return Settings.canDrawOverlays(getActivity());
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        void requestPermission() {
            // detail when they select proceed
            new MaterialDialog.Builder(getActivity())
                    .title("How to enable")
                    .content("In settings click the switch next to 'My Network'")
                    .theme(Theme.LIGHT)
                    .positiveText("Settings")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            // The package URI leads straight to this app's overlay switch.
                            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * It is not possible to request usage access through permission request API,
     * this complicated button and description box allows linking into apps settings.
     */
    private class AppUsagePermission extends Permission {

        AppUsagePermission(String title, @DrawableRes int iconRes, String description) {
            super(-1, title, iconRes, description, null);
        }

        @Override
        boolean isGranted() {
            AppOpsManager appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getContext().getPackageName());
            // Default, ignored and error modes all count as not granted.
            return (mode == AppOpsManager.MODE_ALLOWED);
        }

        @Override
        void requestPermission() {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.sb_onBoarding_UsageEnableTitle)
                    .content(R.string.sb_onBoarding_UsageEnableContent)
                    .theme(Theme.LIGHT)
                    .positiveText("App Usage")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent();
                            // This opens the general usage access list, not a page for this app,
                            // so the dialog text tells the user what to pick.
                            intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            getActivity().startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * Adapter for this slide
     */
    private class PermissionAdapter extends ArrayAdapter<Permission> {

        private final List<Permission> permissions;

        PermissionAdapter(Context context, List<Permission> permissions) {
            // Resource 0 because getView inflates the row layout itself. The adapter and the
            // fragment share one list.
            super(context, 0, permissions);
            this.permissions = permissions;
        }

        /**
         * @return get the list of permissions
         */
        List<Permission> getPermissions() {
            return permissions;
        }

        /**
         * update the grant state for the permission by requestCode
         */
        void updateGrantState(int requestCode) {
            // find the permission by code
            for (Permission p : this.permissions) {
                // Every entry with this code is refreshed, so the two location entries that share
                // code 0 both update from one result.
                if (p.requestCode == requestCode) {
                    p.granted = p.isGranted();
                    notifyDataSetChanged();
                }
            }
        }


        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final Permission p = getItem(position);
            // Rows are recycled, so every field below is set on each call and no state from
            // another permission stays behind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.slide_permissions_item, parent, false);
            }
            // Lookup view for data population
            if (p == null) {
                return convertView;
            }

            TextView description = convertView.findViewById(R.id.sb_permissionDescription);
            TextView title = convertView.findViewById(R.id.sb_permissionText);
            ImageView image = convertView.findViewById(R.id.sb_permissionImage);

            description.setText(p.description);
            title.setText(p.title);

            image.setImageDrawable(ContextCompat.getDrawable(getContext(), p.iconRes));

            final CheckBox checkBox = convertView.findViewById(R.id.sb_permissionSwitch);

            // A granted permission shows a ticked, disabled box, so it cannot be revoked from
            // here.
            checkBox.setChecked(p.granted);
            checkBox.setEnabled(!p.granted);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tick has already toggled when this runs. The box goes back to unticked
                    // until the grant is confirmed; the real state comes through
                    // onRequestPermissionsResult or onResume.
                    if (checkBox.isChecked() && !p.isGranted()){
                        p.requestPermission();
                        checkBox.setChecked(false);
                    } else if (!checkBox.isChecked() && p.isGranted()) checkBox.setChecked(true);
                }
            });

            return convertView;
        }

    }

    /**
     * @see ISlidePolicy
     * @return always true, moving on is never blocked
     */
    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    /**
     * @param permissionName android permission name for example android.permission.ACCESS_COARSE_LOCATION
     * @return Permission the one holding the permission name
     */
    private Permission findByPermission(String permissionName) {
        // Returns the first match; entries with null names are skipped.
        for (Permission p : this.permissions) {
            if (p.permissionNames != null)
                for (String name : p.permissionNames) {
                    if (name.equals(permissionName)) {
                        return p;
                    }
                }
        }

        // nothing found
        return null;
    }

    /**
     * @param requestCode the unique request code for the permission
     * @return Permission the one holding the requestCode
     */
    private Permission findByRequestCode(int requestCode) {
        for (Permission p : this.permissions) {
            // Returns the first match, so when codes are shared the earlier entry wins.
            if (p.requestCode == requestCode) {
                return p;
            }
        }

        // nothing found
        return null;
    }

    /**
     *  create instance of the fragment with the layout and if it will be for any kind of permission
     */
    public static SlidePermissions newInstance(int layoutResId, Type type) {
        SlidePermissions sampleSlide = new SlidePermissions();
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        // Stored by enum name and read back with Type.valueOf in onCreate. Type does not override
        // toString, so the round trip holds.
        args.putString("type", type.toString());
        sampleSlide.setArguments(args);
        return sampleSlide;
    }

    /**
     *  check if it is for normal or additional permissions
     */
    enum Type {
        PERMS, ADDITIONAL
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent arguments leave layoutResId at 0 and type null; newInstance always sets both.
        // With a null type no entries are added and the list stays empty.
        if (getArguments() != null && getArguments().containsKey("layoutResId"))
            layoutResId = getArguments().getInt("layoutResId");
        if (getArguments() != null && getArguments().containsKey("type"))
            type = Type.valueOf(getArguments().getString("type"));
    }

    /**
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState saved state
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // a single result not coming from the grant-all button is a single permission
        if (grantResults.length == 1 && requestCode != 10000) {
            // get the result
            int result = grantResults[0];
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Only a grant updates the row; after a denial it stays unticked.
                adapter.updateGrantState(requestCode);
            } else if (result == PackageManager.PERMISSION_DENIED) {
                // check if denied permanently
                boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]);
                if (!rationale) {
                    // this permission has been denied permanently so show settings dialog
                    Permission p = findByPermission(permissions[0]);
                    if (p != null) p.showSettingsDialog();
                }
            }
        } else {
            // notify of changes
            adapter.notifyDataSetChanged();
            // need to find out which has been permanently denied and show the dialog
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                // only once, assuming not all are denied permanently at the same time
                if (result == PackageManager.PERMISSION_DENIED) {
                    String permName = permissions[i];
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permName);
                    if (!rationale) {
                        // show settings dialog but first find the permission
                        Permission p = findByPermission(permName);
                        if (p != null) {
                            p.showSettingsDialog();
                            // no need to check others
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // need to refresh all granted states
        for (Permission perm : adapter.getPermissions()) {
            perm.refreshGranted();
        }
        // notify of any updates that were found above
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        //called when the user tries to swipe but all the permissions havent been granted
        new MaterialDialog.Builder(getActivity())
                .title(R.string.sb_onBoarding_GrantAllProceedTitle)
                .content(R.string.sb_onBoarding_GrantAllProceedContent)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * load the listview and set up the adapter
     * @param view the created view
     * @param savedInstanceState saved state
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(view == null) return;

        permissionList = view.findViewById(R.id.sb_permissionList);
        grantButton = view.findViewById(R.id.sb_permissionGrant);

        permissions = new ArrayList<>();

        if(this.type == Type.PERMS){
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;

            permissions.add(new Permission(0, getString(R.string.sb_onBoarding_ForegroundLocationTitle), R.drawable.ic_location_on_white_24dp, getString(R.string.sb_onBoarding_LocationContent), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}));

            // Background location is a separate permission only from API 29 (Q). It shares code 0
            // with foreground location.
            if(currentApiVersion >= Build.VERSION_CODES.Q)
                permissions.add(new Permission(0, getString(R.string.sb_onBoarding_BackgroundLocationTitle), R.drawable.ic_location_on_white_24dp, getString(R.string.sb_onBoarding_BackgroundLocationContent), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}));

            permissions.add(new Permission(2, getString(R.string.sb_onBoarding_PhoneTitle), R.drawable.ic_phone_white_24dp, getString(R.string.sb_onBoarding_PhoneContent), new String[]{Manifest.permission.READ_PHONE_STATE}));

            grantButton.setVisibility(View.VISIBLE);

            // button click
            grantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    List<String> allPermissions = new ArrayList<>();

                    // Only ungranted entries are requested, so a second press asks only for what
                    // is still not granted.
                    for(int i=0; i < permissions.size(); i++) {
                        if(!permissions.get(i).isGranted()) {
                            for (String permissionName : permissions.get(i).permissionNames) {
                                // After Q, background location must be asked for apart from foreground location.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                                        && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissionName)
                                        && allPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
                                    continue;
                                allPermissions.add(permissionName);
                            }
                        }
                    }

                    String[] permissionsArray = new String[allPermissions.size()];

                    for(int i = 0; i < allPermissions.size(); i++) {
                        permissionsArray[i] = allPermissions.get(i);
                    }

                    // No request is made when everything is already granted.
                    if (allPermissions.size() != 0)
                        ActivityCompat.requestPermissions(getActivity(), permissionsArray, 10000);
                }
            });

        } else if(this.type == Type.ADDITIONAL) {

            // These entries are granted only through system settings, so this type has no
            // grant-all button.
            permissions.add(new AppUsagePermission(getString(R.string.sb_onBoarding_UsageTitle), R.drawable.ic_data_usage_white_24dp, getString(R.string.sb_onBoarding_UsageContent)));
            permissions.add(new OverlayPermission(getString(R.string.sb_onBoarding_OverlayTitle), R.drawable.ic_layers_white_24dp, getString(R.string.sb_onBoarding_OverlayContent)));
        }

        adapter = new PermissionAdapter(getContext(), permissions);
        permissionList.setAdapter(adapter);

    }

}
