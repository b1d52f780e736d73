/*
 * Sets up process-wide state when the app starts. onCreate runs the Utils and PathUtils
 * initializers in a fixed order (database, preferences, language, date formats, screen size,
 * storage folders) and then applies the theme, while attachBaseContext installs MultiDex first.
 */
package com.peldalor.popmemo;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

public class BaseApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        initUtils();                        //アプリ内ユーティリティを初期化（データベース、言語、日付フォーマット、画面サイズ）
        Utils.applyTheme();
    }

    //ユーティリティ初期化
    private void initUtils() {
        Utils.initDbInstance(this);         //データベース初期化
        Utils.initPreferences(this);        //設定項目初期化
        Utils.getLanguage(this);            //言語判定
        Utils.initDateTimeFormat();         //日付フォーマット（日時、年月日、時分）
        Utils.getScreenSize(this);          //画面サイズ（縦横）を取得
        PathUtils.DirPath(this);            //保存先ディレクトリ初期化
        PathUtils.CreateFolder();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can load
        // during the initialization above.
        MultiDex.install(this);
    }

}
