/*
 * Reads images stored as base64 text in the app's private directories and lists the stored names.
 * loadBitmap joins every line of a file into one string and hands it to BitmapDecoder. listFiles2
 * scans the app data directory for entries matching a type and strips the app_ prefix that
 * Context.getDir adds. listFileNames(type1, typ2) lists the files inside one directory. load and
 * listFileNames(type) simply forward to loadBitmap and listFiles2.
 */
package com.elverio.asobo.acosys.text;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class ImageFileStore {
    private Context context = null;
    private BitmapDecoder decoder = null;

    public ImageFileStore(Context context) {
        this.init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.decoder = new BitmapDecoder(this.context);
    }

    /**
     * Base64形式の画像ファイルデータからBitmapオブジェクトへ
     * 復元する
     *
     * @param types
     * @param file_name
     * @param path_name
     * @return
     */
    public Bitmap loadBitmap(String types, String file_name, String path_name) {
        String path = types;

        // The directory name is types followed by path_name; getDir opens it, or creates it, as
        // app_ plus that name under the app data directory, which is where listFiles2 looks.
        String dir_name = path + path_name;
        try {
            String base64 = "";
            File fpath = this.context.getDir(dir_name, Context.MODE_PRIVATE);
            FileInputStream fileInStream =
                    new FileInputStream(new File(fpath, file_name));

            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(fileInStream, "UTF-8"));

            // 読み込んだ画像ファイルはbase64形式なので、デコードする
            String line;
            // Lines are joined with no separator, so base64 text wrapped over several lines
            // becomes one continuous string again before decoding.
            while ((line = reader.readLine()) != null) {
                base64 = base64 + line;
            }
            reader.close();

            // The decoder's result is returned unchanged; a missing file or a read error prints
            // its stack trace and falls through to return null.
            return this.decoder.decode(base64);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Bitmap load(String types, String file_name, String path_name) {
        return loadBitmap(types, file_name, path_name);
    }

    /**
     * アプリ内に保存されている画像ファイル一覧を返すメソッド
     *
     * @param type
     * @return
     */
    public ArrayList listFiles2(String type) {
        ArrayList file_name_list = new ArrayList();
        // getFilesDir().getParent() is the app data directory, whose entries include the app_
        // directories created by getDir.
        String filepath = this.context.getFilesDir().getParent();

        File f = new File(filepath);
        for (File fpath : f.listFiles()) {
            String full_name = fpath.toString();

            // 引数のファイル
            if (full_name.contains(type)) {
                String[] file_parts = full_name.split("/");
                // 最後の[/]で分割された部分を取得（file名）
                String file_name = file_parts[file_parts.length - 1];
                String file_type = null;
                // Only stamp_ and filter_ have a prefix mapping; removing it turns an entry named
                // app_stamp_abc into abc.
                if (type.equals("stamp_")) {
                    file_type = "app_stamp_";
                } else if (type.equals("filter_")) {
                    file_type = "app_filter_";
                }
                file_name = file_name.replace(file_type, "");

                file_name_list.add(file_name);
            }
        }
        // The names are returned in natural String order.
        Collections.sort(file_name_list);
        return file_name_list;
    }

    public ArrayList listFileNames(String type) {
        return listFiles2(type);
    }

    /**
     * 指定ディレクトリ内のファイル名一覧を返す（tab.png.txtを除く）
     *
     * @param type1 ディレクトリ名の前半
     * @param typ2  ディレクトリ名の後半
     * @return ファイル名の一覧
     */
    public ArrayList listFileNames(String type1, String typ2) {
        String dir_name = type1 + typ2;

        ArrayList file_name_list = new ArrayList();
        // Unlike getDir, this adds no app_ prefix, so type1 + typ2 is used as the literal
        // directory name.
        String filepath = this.context.getFilesDir().getParent() + "/" + dir_name;

        File f = new File(filepath);
        // list() returns bare entry names, so splitting on "/" leaves each name unchanged.
        for (String full_name : f.list()) {
            // Any entry whose name contains tab.png.txt anywhere is left out.
            if (!full_name.contains("tab.png.txt")) {
                String[] file_parts = full_name.split("/");
                String file_name = file_parts[file_parts.length - 1];

                file_name_list.add(file_name);
            }
        }

        Collections.sort(file_name_list);
        return file_name_list;
    }
}
