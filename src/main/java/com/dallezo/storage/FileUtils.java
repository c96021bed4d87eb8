package com.dallezo.storage;

import android.content.Context;

import java.io.File;

public class FileUtils
{
    public static String getSharedPrefsPath(Context ctx, String name)
    {
        // The path is under this package's data directory, and name is appended as given, so
        // any file extension must be part of it.
        String file = ctx.getApplicationInfo().dataDir + "/shared_prefs/" + name;
        return file;
    }

    public static String getFilesPath(Context ctx, String... args)
    {
        String file = ctx.getFilesDir().getAbsolutePath();
        // With no args the files directory itself is returned. Args "a", "b" give "<files
        // dir>/a/b".
        for (String str : args)
        {
            file = file + File.separator + str;
        }

        return file;
    }

    public static File getSharedPrefsFile(Context ctx, String name)
    {

        return new File(getSharedPrefsPath(ctx, name));
    }

    public static File getFilesFile(Context ctx, String... args)
    {

        return new File(getFilesPath(ctx, args));
    }
}
