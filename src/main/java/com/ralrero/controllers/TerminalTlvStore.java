/*
 * Keeps a shared table of terminal configuration tags, each a DataDTLimitDefaultValue taken from
 * TagConfig's primary and secondary tables, with lookups by tag name and by numeric tag id.
 * getInstance returns the shared store and creates it on first use; getInstanceRefreshed(true)
 * replaces it with a freshly built one. reloadScTags overwrites primary tag values with hex
 * strings read through AidController. getTerminalSettings returns the non-empty primary values as
 * a name-to-hex table.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TerminalTlvStore {
    private static final String logTag = TerminalTlvStore.class.getSimpleName();

    public static final TerminalTlvStore getInstance() {
        return getInstanceRefreshed(false);
    }

    /**
     * synchronized, so concurrent first calls create only one instance; a true argument always
     * builds a new store, and holders of the old one keep its tables.
     */
    public static final synchronized TerminalTlvStore getInstanceRefreshed(boolean aRefreshData) {
        if (aRefreshData || instance == null) {
            instance = new TerminalTlvStore();
        }

        return instance;
    }

    /**
     * Public, so a caller can build a separate store that getInstance does not return.
     */
    public TerminalTlvStore() {
        init();
    }

    private static TerminalTlvStore instance = null;

    // (1)primary tags
    private LinkedHashMap<String, DataDTLimitDefaultValue> terminalTags;
    /**
     * Secondary tag table from TagConfig; it is merged into allTags and tagNamesById but
     * reloadScTags never changes it.
     */
    private LinkedHashMap<String, DataDTLimitDefaultValue> scTags;

    /**
     * Holds the same value objects as terminalTags and scTags, so a value reloaded into
     * terminalTags shows here too unless a secondary tag of that name replaced it.
     */
    private LinkedHashMap<String, DataDTLimitDefaultValue> allTags;

    private LinkedHashMap<Integer, String> terminalTagsById;

    private LinkedHashMap<Integer, String> scTagsById;

    /**
     * Tag id to name across both tables; where an id appears in both, the secondary name stays
     * because it is added second.
     */
    private LinkedHashMap<Integer, String> tagNamesById;

    /**
     * Set true at the start of init; ensureLoaded calls reloadScTags only while it is false.
     */
    private boolean initialized;

    /**
     * Guards reloadScTags; created in init.
     */
    private Object lock;

    private void init() {
        String strFuncName = "init";

        this.initialized = true;
        this.lock = new Object();

        //****************************************************************************************************
        // (1) build configurable tags table(s)

        this.terminalTags = TagConfig.TagTable.getPrimaryTags();
        this.scTags       = TagConfig.TagTable.getSecondaryTags();

        // putAll after the copy lets a secondary entry replace a primary one with the same name.
        this.allTags = new LinkedHashMap<String, DataDTLimitDefaultValue>(this.terminalTags);
        this.allTags.putAll(this.scTags);

        ensureLoaded();

        //****************************************************************************************************
        // (2) build tag id to name lookup table

        this.terminalTagsById = new LinkedHashMap<Integer, String>();
        this.scTagsById = new LinkedHashMap<Integer, String>();
        this.tagNamesById = new LinkedHashMap<Integer, String>();

        for (Map.Entry<String, DataDTLimitDefaultValue> entry: this.terminalTags.entrySet()) {
            final String strTagName = entry.getKey();
            // Every entry must have a non-null value, since its tag field is read without a check.
            final Integer iTagId = entry.getValue().tag;
            this.terminalTagsById.put(iTagId, strTagName);
            this.tagNamesById.put(iTagId, strTagName);
        }

        for (Map.Entry<String, DataDTLimitDefaultValue> entry: this.scTags.entrySet()) {
            final String strTagName = entry.getKey();
            final Integer iTagId = entry.getValue().tag;
            this.scTagsById.put(iTagId, strTagName);
            this.tagNamesById.put(iTagId, strTagName);
        }

    }

    /**
     * Stores the result of reloadScTags, so a false result leaves initialized false and the next
     * call tries again.
     */
    public void ensureLoaded() {
        if (!this.initialized) {
            this.initialized = reloadScTags();
        }
    }

    public boolean reloadScTags() {
        synchronized (this.lock) {
            String strFuncName = "reloadScTlv";

            TraceLog.debug(logTag, "%s: called", strFuncName);

            // A null table aborts with false and leaves every tag value as it was.
            final Hashtable<String, String> tblFromReadAID = AidController.getInstance().readAidTlvField(false, "00");

            if (tblFromReadAID == null) {
                TraceLog.debug(logTag, "%s: tblFromReadAID == null", strFuncName);
                return false;
            }


            Map.Entry<String, String> entry;
            String strTagName, strValue;

            for (Iterator<Map.Entry<String, String>> it = tblFromReadAID.entrySet().iterator(); it.hasNext(); ) {
                entry = it.next();

                strTagName = entry.getKey();

                // Only names already in terminalTags are taken; other names are ignored, and no
                // new entries are added.
                if (this.terminalTags.containsKey(strTagName)) {
                    Object objValue = entry.getValue();

                    if (objValue instanceof String) {
                        strValue = (String)objValue;
                        // The value is replaced on the existing shared object rather than through
                        // a new map entry.
                        this.terminalTags.get(strTagName).value = HStr.toAbF(strValue);
                        TraceLog.debug(logTag, "%s: load tag %s value %s from SC", strFuncName, strTagName, strValue);
                    }
                }
            }

            return true;
        }

    }

    public Hashtable<String, String> getTerminalSettings() {
        ensureLoaded();
        return toTlvHashtable(this.terminalTags);
    }

    /**
     * Builds a name-to-hex table from the given tag map, skipping entries whose
     * DataDTLimitDefaultValue is null or whose value is null or empty. For example, a value of
     * bytes 01 02 becomes "0102" and an empty value is absent. Returns null only for a null map.
     */
    private Hashtable<String, String> toTlvHashtable(LinkedHashMap<String, DataDTLimitDefaultValue> aTagList) {
        String strFuncName = "getTerminalSettingTlv";

        if (aTagList == null) {
            TraceLog.debug(logTag, "%s: aTagList == null");
            return null;
        }

        Hashtable<String, String> rtnO = new Hashtable<String, String>();

        Map.Entry<String, DataDTLimitDefaultValue> entry;
        String strTagName;
        byte[] bufValue;
        DataDTLimitDefaultValue dataFromList;

        for (Iterator<Map.Entry<String, DataDTLimitDefaultValue>> it = aTagList.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();

            strTagName = entry.getKey();

            dataFromList = entry.getValue();

            if (dataFromList == null) {
                continue;
            }

            bufValue = dataFromList.value;

            if (bufValue == null || bufValue.length == 0) {
                continue;
            }  else {
                rtnO.put(strTagName, Ab.toHStr(bufValue));
            }
        }

        return rtnO;
    }

}
