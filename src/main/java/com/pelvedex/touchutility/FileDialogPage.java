/*
 * Lists files under /sdcard/ so the user can pick a firmware file (type 1, "*.hex") or a
 * sensor-test profile (any other type, "*.ini") and hands the chosen path to CallShareLibrary or
 * SensorTestActivity. onCreate first checks PELVEDEX for a preset path and, when one is set,
 * starts the target at once. It then restores the last chosen path from shared preferences, copies
 * bundled assets into the app's data folder, and fills the list through getDir. The lists item and
 * path stay index-aligned with the list rows, and onListItemClick reads path at the clicked
 * position.
 */
package com.pelvedex.touchutility;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDialogPage extends ListActivity implements View.OnClickListener
{
    String fileName;
    String filePath;
    int type;
    private TextView curFilePath;
    private String dirRoot = "/sdcard/";
    /**
     * Row labels shown in the list; path holds the real path for the row at the same index.
     */
    private List<String> item = null;
    private List<String> path = null;
    private String LastFilePath = "";
    /**
     * Neither default-profile path is read anywhere else in this class; DefaultProfilePath2 is
     * only filled in by copyFile.
     */
    private String DefaultProfilePath1 = "/data/local/tmp/V3_Module_Default.ini";
    private String DefaultProfilePath2 = "";
    /**
     * Number of leading "PREV:" rows (0 or 1); onListItemClick treats positions below it as the
     * previously chosen file.
     */
    private int defaultlistcount = 0;
    String format = "hex";//file format
    Button fileDialogPageBtnBack;//back and return to upper condition window 

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filedialogpage);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The launching intent must carry a "type" extra, or getExtras() gives null and this line
        // throws.
        type = getIntent().getExtras().getInt("type");

        // type 1 selects a firmware (hex) file, anything else an ini profile
        if(type == 1)
        {
            format = "hex";
        }
        else
        {
            format = "ini";
        }

        this.setTitle("Select file (*." + format + ")");
        fileDialogPageBtnBack = (Button) findViewById(R.id.FileDialogPageBack);
        fileDialogPageBtnBack.setOnClickListener(this);

        //---- for preset Firmware File ----
        if( PELVEDEX.FIRMWARE_FILE_PATH != null && PELVEDEX.FIRMWARE_FILE_PATH.length() != 0 && type == 1 )
        {
            // A preset firmware path skips browsing and sends the upgrade command straight to
            // CallShareLibrary.
            final Bundle bundle_JavaCommand = new Bundle();
            bundle_JavaCommand.putInt("JavaCommand", PELVEDEX.APK_CMD_UPGRADE);
            bundle_JavaCommand.putString("FilePath", PELVEDEX.FIRMWARE_FILE_PATH);
            Intent intent = new Intent(FileDialogPage.this, CallShareLibrary.class);
            intent.putExtras(bundle_JavaCommand);
            FileDialogPage.this.startActivity(intent);
            ShowLog.d("PELVEDEX", "FilePath:" + PELVEDEX.FIRMWARE_FILE_PATH);
            ShowLog.d("PELVEDEX", "FW onListItemClick:" + LastFilePath);
            finish();
        }

        //---- for Touch INI File Profile ----
        if( type == 2 && PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH != null && PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH.length() != 0 )
        {
            // A preset profile path goes to SensorTestActivity with command 2 instead of the list.
            final Bundle bundle_JavaCommand = new Bundle();
            bundle_JavaCommand.putInt("JavaCommand", 2);
            bundle_JavaCommand.putString("FilePath", PELVEDEX.SENSOR_TEST_PROFILE_INI_FILE_PATH);
            Intent intent = new Intent(FileDialogPage.this, SensorTestActivity.class);
            intent.putExtras(bundle_JavaCommand);
            FileDialogPage.this.startActivity(intent);
            ShowLog.d("PELVEDEX", "FilePath:" + PELVEDEX.FIRMWARE_FILE_PATH);
            ShowLog.d("PELVEDEX", "Profile onListItemClick:" + LastFilePath);
            finish();
        }

        // Reads LastFilePath before getDir so the "PREV:" row can be built from it.
        getPrefs();
        //---- extract bundled assets into the app data directory ----
        copyFileOrDir("");

        curFilePath = (TextView) findViewById(R.id.FileDialogPagePath);

        getDir(dirRoot);
    }

    /**
     * Copies assets two levels deep: for each top-level asset name it creates
     * /data/data/<package>/<name> and copies each entry listed under that name with copyFile.
     * Deeper levels are not visited. An IOException ends the loop, and it is only logged.
     */
    private void copyFileOrDir(String path)
    {
        AssetManager assetManager = this.getAssets();
        String assets[] = null;
        String newFullPath;
        try
        {
            assets = assetManager.list(path);
            for (String filename : assets)
            {
                newFullPath = "/data/data/" + this.getPackageName() + "/" + filename;
                File mkdir = new File(newFullPath);
                if (!mkdir.exists())
                {
                    mkdir.mkdir();
                }
                if (assets.length > 0)
                {
                    ShowLog.d("PELVEDEX", "----path:" + newFullPath);
                }
                String[] assets2 = null;
                assets2 = assetManager.list(filename);
                for (String filename2 : assets2)
                {
                    String subfullPath = filename + "/" + filename2;
                    ShowLog.d("PELVEDEX", "----subfullPath:" + subfullPath);
                    copyFile(subfullPath);
                    ShowLog.d("PELVEDEX", "----path:" + newFullPath);
                }

            }
        }
        catch (IOException ex)
        {
            ShowLog.d("PELVEDEX", "I/O Exception" + ex);
        }
    }

    /**
     * Copies one asset to the same relative path under /data/data/<package>/, overwriting any
     * existing file, in 1024-byte chunks. Any failure is only logged, so a missing parent folder
     * leaves that file uncopied.
     */
    private void copyFile(String filename)
    {
        AssetManager assetManager = this.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try
        {
            in = assetManager.open(filename);
            newFileName = "/data/data/" + this.getPackageName() + "/" + filename;
            ShowLog.d("PELVEDEX", "filename:" + newFileName);
            out = new FileOutputStream(newFileName);
            // Remembers the copied file whose name contains "Default.ini".
            if( newFileName.contains("Default.ini") )
            {
                DefaultProfilePath2 = newFileName;
            }
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        }
        catch (Exception e)
        {
            ShowLog.d("PELVEDEX", e.getMessage());
        }
    }


    /**
     * Rebuilds both row lists for dirPath and makes it the current folder (filePath), which
     * onListItemClick later joins with the picked file name.
     */
    private void getDir(String dirPath)
    {
        filePath = dirPath;
        curFilePath.setText("Location: " + dirPath);

        item = new ArrayList<String>();
        path = new ArrayList<String>();

        File f = new File(dirPath);
        File[] files = f.listFiles();
        defaultlistcount = 0;
        if( !LastFilePath.equals("") )
        {
            String name = LastFilePath;
            // The text after the last '.' is the extension; with no dot, lastIndexOf gives -1, so
            // the whole name is used.
            String ext = name.substring(name.lastIndexOf(".") + 1);
            ShowLog.d("PELVEDEX", "name:" + ext.toLowerCase().equals(format));
            if( ext.toLowerCase().equals(format) )
            {
                // The path is shown only when its extension matches the current format, but the
                // row and its path entry are added either way.
                item.add("PREV: " + LastFilePath);
            }
            else
            {
                item.add("PREV: ");
            }
            path.add(LastFilePath);
            defaultlistcount++;
        }
        // The root and "../" rows are left out only when dirPath equals dirRoot as a string, so
        // "/sdcard" without the slash still gets them. At the filesystem root "../" stays there.
        if (!dirPath.equals(dirRoot))
        {
            item.add(dirRoot);
            path.add(dirRoot);

            item.add("../");
            path.add(f.getParent() != null ? f.getParent() : dirPath);
        }

        // listFiles gives null for a folder it cannot list: no rows for it then.
        for (int i = 0; files != null && i < files.length; i++)
        {
            File file = files[i];

            if(file.isDirectory())
            {
                item.add(file.getName() + "/");
                path.add(file.getPath());
            }
            else
            {
                // Example: "/sdcard/FW.HEX" gives "HEX", which matches format "hex" after
                // lowercasing.
                String ext = file.toString().substring(file.toString().lastIndexOf(".")+1, file.toString().length());

                // With the ExtFilterToggle unchecked, every file is listed whatever its extension.
                if ((ext.toLowerCase().equals(format)) || (((ToggleButton)findViewById(R.id.ExtFilterToggle)).isChecked()) == false)
                {
                    item.add(file.getName());
                    path.add(file.getPath());
                }
            }

        }

        ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, R.layout.filedialogrow, item);
        setListAdapter(fileList);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The LastFilePath check keeps a cleared preference from being treated as a "PREV:" row.
        if((position < defaultlistcount) && (!LastFilePath.equals("")))
        {
            new AlertDialog.Builder(this)
                    .setTitle("Info")
                    .setMessage("File: " + LastFilePath)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final Bundle bundle_JavaCommand = new Bundle();
                            // The previous-file row always sends APK_CMD_UPGRADE, even when type 2
                            // sends it to SensorTestActivity.
                            bundle_JavaCommand.putInt("JavaCommand", PELVEDEX.APK_CMD_UPGRADE);
                            bundle_JavaCommand.putString("FilePath", LastFilePath);
                            Intent intent = new Intent(FileDialogPage.this, CallShareLibrary.class);
                            if(type == 2) {
                                intent = new Intent(FileDialogPage.this, SensorTestActivity.class);
                            }
                            ShowLog.d("PELVEDEX", "1 onListItemClick:" + LastFilePath);
                            setPrefs();
                            intent.putExtras(bundle_JavaCommand);
                            startActivity(intent);
                            finish();
                        }
                    }).show();
        }
        else
        {
            // Valid because path was filled in the same order as item in getDir.
            File file = new File(path.get(position));

            if (file.isDirectory())
            {
                if (file.canRead())
                {
                    getDir(path.get(position));
                }
                else
                {
                    new AlertDialog.Builder(this)
                        .setTitle("Info")
                        .setMessage("Folder cannot be read")
                        .show();
                }


            }
            else
            {

                fileName = file.getName();
                // Only files whose extension equals format get a dialog; clicking any other file
                // listed while the filter is off does nothing.
                String ext = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
                String ext2 = ext.toLowerCase();

                if (ext2.equals(format))
                {
                    new AlertDialog.Builder(this)
                        .setTitle("Info")
                        .setMessage("File: " + fileName)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent;

                                if (PELVEDEX.GET_USB_DEVICE == true) {
                                    intent = new Intent(FileDialogPage.this, CallShareLibrary.class);
                                } else {
                                    intent = new Intent(FileDialogPage.this, CallShareLibrary.class);
                                }
                                // Type 2 overrides the choice above and sends the path to
                                // SensorTestActivity.
                                if(type == 2)
                                    intent = new Intent(FileDialogPage.this, SensorTestActivity.class);

                                final Bundle bundle_JavaCommand = new Bundle();
                                bundle_JavaCommand.putInt("JavaCommand", PELVEDEX.APK_CMD_UPGRADE);
                                // Avoids a double slash: "/sdcard/" + "a.hex" gives
                                // "/sdcard/a.hex", while "/sdcard/fw" gives "/sdcard/fw/a.hex".
                                if(filePath.endsWith("/")) {
                                    LastFilePath = filePath + fileName;
                                    ShowLog.d("PELVEDEX", "LastFilePath " + LastFilePath);
                                    bundle_JavaCommand.putString("FilePath", LastFilePath);
                                }
                                else {
                                    LastFilePath = filePath + "/" + fileName;
                                    ShowLog.d("PELVEDEX", "LastFilePath " + LastFilePath);
                                    bundle_JavaCommand.putString("FilePath", LastFilePath);
                                }
                                ShowLog.d("PELVEDEX", "2 onListItemClick:" + LastFilePath);
                                // Saved before finish() so the next opening of this page shows
                                // this file as the "PREV:" row.
                                setPrefs();
                                intent.putExtras(bundle_JavaCommand);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
                }

            }
        }
    }

    /**
     * Re-lists the current folder, so getDir reads the ExtFilterToggle state again.
     */
    public void filterExec(View v)
    {
        getDir(filePath);
    }

    void setPrefs()
    {
        // Mode 0 is Context.MODE_PRIVATE; commit() writes synchronously before the next activity
        // starts.
        SharedPreferences pref = getSharedPreferences("PELVEDEX_PARMETERS",0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("LastFilePath", LastFilePath );
        ed.commit();
    }
    public void getPrefs()
    {
        SharedPreferences pref_apn = getSharedPreferences("PELVEDEX_PARMETERS",0);
        // The current LastFilePath is the default, so with no stored key it keeps its initial "".
        LastFilePath = pref_apn.getString("LastFilePath", LastFilePath );
    }

    /**
     * Only the Back button is registered with this listener; it closes the page without choosing a
     * file.
     */
    @Override
    public void onClick(View arg0) {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
