/*
 * Keeps string key-value settings in a SharedPreferencesInfo parsed with gson from a file named
 * after the store. The constructor reads and parses the file once. Any failure is logged and
 * leaves a fresh info. Typed getters parse the stored string and fall back to the default.
 * putString changes only memory, so save must be called to write the whole map back.
 */
package com.britefen.note.paint.storage

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

public class SharedPreferences(name: String) {
    private val name:String = name;
    private var info: SharedPreferencesInfo;

    /**
     * Recomputed on each access from PanelManager.appRootDir, so both load and save use the
     * current root.
     */
    private val filePath:String
        get() = "${PanelManager.appRootDir}/data/${name}"

    init {
        try {
            val str = Utils.readFromFile(filePath);

            // A null parse result also falls back to a fresh info.
            this.info = Utils.stringToGson(str, SharedPreferencesInfo()) ?: SharedPreferencesInfo();
        } catch (e: Exception) {
            XLog.errorCurrent(e);
            info = SharedPreferencesInfo();
        }

    }

    public fun getString(key:String, default:String) : String {
        // The !! throws if the info holds a null map.
        return info?.map!![key] ?: default;
    }

    public fun getBoolean(key:String, default:Boolean) : Boolean {
        // Only the exact strings "true" and "false" count, so a stored "TRUE" returns the default.
        val v = info?.map!![key] ?: default.toString();

        return if("true" == v) {
            true;
        } else if("false" == v) {
            false;
        } else {
            default;
        }
    }

    public fun getInt(key:String, default:Int) : Int {
        // A missing key turns the default into text that parses back to itself, and a value such
        // as "12a" throws and yields the default.
        val v = info?.map!![key] ?: default.toString();

        try {
            return v.toInt();
        } catch (e: Exception) {
            return default;
        }

    }

    public fun getLong(key:String, default:Long) : Long {
        val v = info?.map!![key] ?: default.toString();

        try {
            return v.toLong();
        } catch (e: Exception) {
            return default;
        }
    }

    public fun getFloat(key:String, default:Float) : Float {
        val v = info?.map!![key] ?: default.toString();

        try {
            return v.toFloat();
        } catch (e: Exception) {
            return default;
        }
    }

    public fun save() {
        try {
            // Write errors are logged, and the caller gets no failure signal.
            Utils.writeToFile(filePath, Utils.gsonToString(info));
        } catch (e: Exception) {
            XLog.errorCurrent(e);
        }

    }

    public fun putString(key:String, value:String):SharedPreferences {
        // Returns this so puts can be chained before one save.
        info?.map!![key] = value
        return this;
    }

    companion object {
    }
}
