package com.selberix.globals.internal;

import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.GlobalsException;

/**
 * Lists global names in a namespace by copying the directory into a temporary server global and
 * walking its subscripts.
 */
public class GlobalsDirectoryInternal implements GlobalsDirectory {
    /**
     * INCLUDE_SYSTEM_GLOBALS is an option id, and INCLUDE_SYSTEM_GLOBALS_NO is a value; both being
     * 0 is not a conflict.
     */
    static final int INCLUDE_SYSTEM_GLOBALS = 0;
    static final int INCLUDE_SYSTEM_GLOBALS_NO = 0;
    static final int INCLUDE_SYSTEM_GLOBALS_YES = 1;
    protected String __name;
    protected String __namespace;
    protected long __connectionImpl;
    protected boolean __showAll;
    protected PrivateNodeReferenceJNI __ppgRef;
    protected PrivateNodeReferenceJNI __allGlobals;
    protected PrivateNodeReferenceJNI __nonSysGlobals;
    protected boolean __closed;

    GlobalsDirectoryInternal(String name, String namespace, long connectionImpl) {
        __connectionImpl = connectionImpl;
        __name = name;
        __namespace = namespace;
        __showAll = false;
        __closed = false;

        // Create two PrivateNodeReferences - one for only non-system
        // globals, the other for all
        __nonSysGlobals = new PrivateNodeReferenceJNI(connectionImpl, name);
        if (__nonSysGlobals == null)
            throw new GlobalsException("Cannot create GlobalsDirectory instance");

        __allGlobals = new PrivateNodeReferenceJNI(connectionImpl, name + "all");
        if (__allGlobals == null)
            throw new GlobalsException("Cannot create GlobalsDirectory instance");

        // Create a ptr to the one we are going to use
        __ppgRef = __nonSysGlobals;

        // Merge the full directory into the temp global on the server
        __allGlobals.mergeGlobalsDirectory(namespace);

        // Filter out system globals
        filterSysGlobals();

        // Initialize the subscript list in the __ppgRef node reference
        __ppgRef.setSubscript(1, "");
    }

    public String nextGlobalName() {
        // Names are stored with a leading "^", so "^ABC" comes back as "ABC"; an empty or null
        // result means the end and is returned as is.
        String retval = __ppgRef.nextSubscript();
        if (retval == null || retval.length() <= 0)
            return retval;
        __ppgRef.setSubscript(1, retval);
        return retval.substring(1);
    }

    public String nextGlobalName(String globalName) {
        // An empty name is left without "^" so that iteration restarts from the beginning.
        if (globalName.length() > 0)
            globalName = "^" + globalName;
        __ppgRef.setSubscript(1, globalName);
        return nextGlobalName();
    }

    public String previousGlobalName() {
        String retval = __ppgRef.previousSubscript();
        if (retval == null || retval.length() <= 0)
            return retval;
        __ppgRef.setSubscript(1, retval);
        return retval.substring(1);
    }

    public String previousGlobalName(String globalName) {
        if (globalName.length() > 0)
            globalName = "^" + globalName;
        __ppgRef.setSubscript(1, globalName);
        return previousGlobalName();
    }

    /**
     * Rebuilds both lists from the server and keeps the current position, so iteration goes on
     * from the same name in the new listing.
     */
    public void refresh() {
        if (__closed)
            throw new GlobalsException("Cannot use instance of GlobalsDirectory after close() has been called",
                                       402);

        // Save the sub1
        String saveSubscript = __ppgRef.getStringSubscript(1);

        // Kill the old full directory
        __allGlobals.setSubscriptCount(0);
        // Setting the subscript count to 0 first makes kill delete the whole global rather than
        // one node.
        __allGlobals.kill();
        __nonSysGlobals.setSubscriptCount(0);
        __nonSysGlobals.kill();

        // Merge the full directory into the temp global on the server
        __allGlobals.mergeGlobalsDirectory(__namespace);

        // Filter out system globals
        filterSysGlobals();

        // Restore the sub1
        __ppgRef.setSubscript(1, saveSubscript);
    }

    /**
     * Switching lists carries over the current position, so a walk can go on in the other list
     * from the same name.
     */
    void setOption(int option, int value) {
        switch (option) {
        case INCLUDE_SYSTEM_GLOBALS:
            {
                boolean newValue;
                if (value == INCLUDE_SYSTEM_GLOBALS_YES)
                    newValue = true;
                else if (value == INCLUDE_SYSTEM_GLOBALS_NO)
                    newValue = false;
                else
                    throw new GlobalsException("Invalid option value for INCLUDE_SYSTEM_GLOBALS: " +
                                               value);

                // If the new value != the old value, set
                if (newValue != __showAll) {
                    // Save the sub1
                    String subscr = __ppgRef.getStringSubscript(1);

                    if (newValue)
                        __ppgRef = __allGlobals;
                    else
                        __ppgRef = __nonSysGlobals;

                    // Restore the subscript
                    __ppgRef.setSubscript(1, subscr);

                    // Set __showAll to the new value
                    __showAll = newValue;
                }
            }
            break;

        default:
            throw new GlobalsException("Invalid option: " + option);
        }
    }

    public int getOption(int option) {
        switch (option) {
        case INCLUDE_SYSTEM_GLOBALS:
            if (__showAll)
                return INCLUDE_SYSTEM_GLOBALS_YES;
            else
                return INCLUDE_SYSTEM_GLOBALS_NO;

        default:
            throw new GlobalsException("Invalid option: " + option);
        }
    }

    public void close() {
        // If already closed, nothing to do
        if (!__closed) {
            // Mark as closed
            __closed = true;

            // Kill both subscript lists to remove the globals on the server
            // and then close the underlying node references
            __allGlobals.setSubscriptCount(0);
            __allGlobals.kill();
            __allGlobals.close();
            __nonSysGlobals.setSubscriptCount(0);
            __nonSysGlobals.kill();
            __nonSysGlobals.close();
        }
    }

    // Strip out any system globals from __allGlobals, putting the results in __nonSysGlobals
    protected void filterSysGlobals() {
        String globalName;

        // Traverse each node in __allGlobals until we reach the end
        __allGlobals.setSubscript(1, "");
        // Walks __allGlobals until nextSubscript returns an empty string; a null result would
        // throw here.
        do {
            // Get next node
            globalName = __allGlobals.nextSubscript();

            // If it's a non-system global, add it to the list
            if (globalName.length() > 0 && !isSysGlobal(globalName)) {
                // Add it to __nonSysGlobals
                __nonSysGlobals.setSubscript(1, globalName);
                // Only the subscript matters, so an empty string is stored as the value.
                __nonSysGlobals.set("");
            }

            // Restore the sub1
            __allGlobals.setSubscript(1, globalName);
        } while (globalName.length() > 0);
    }

    // Matches reserved system global names and name prefixes
    protected boolean isSysGlobal(String globalName) {
        // Returns true for exact reserved names and for names that start with a reserved prefix;
        // the name must include its leading "^".
        if (!globalName.regionMatches(0, "^CacheTemp", 0, 10) &&
            !globalName.regionMatches(0, "^mtemp", 0, 6) &&
            !globalName.equals("^ROUTINE") &&
            !globalName.equals("^rMAC") &&
            !globalName.equals("^rINC") &&
            !globalName.equals("^rOBJ") &&
            !globalName.equals("^rMAP") &&
            !globalName.equals("^rBACKUP") &&
            !globalName.equals("^rINCSAVE") &&
            !globalName.equals("^rMACSAVE") &&
            !globalName.equals("^rINDEX") &&
            !globalName.equals("^rINDEXCLASS") &&
            !globalName.equals("^rINDEXSQL") &&
            !globalName.equals("^rINDEXEXT") &&
            !globalName.regionMatches(0, "^odd", 0, 4) &&
            !globalName.regionMatches(0, "^ISC", 0, 4) &&
            !globalName.regionMatches(0, "^%ISC", 0, 5) &&
            !globalName.regionMatches(0, "^%odd", 0, 5) &&
            !globalName.regionMatches(0, "^%nis", 0, 5) &&
            !globalName.regionMatches(0, "^CacheAudit", 0, 11) &&
            !globalName.regionMatches(0, "^%csp", 0, 5) &&
            !globalName.equals("^%SYS") &&
            !globalName.equals("^%tercap") &&
            !globalName.regionMatches(0, "^%MV", 0, 4) &&
            !globalName.equals("^%sqlcq") &&
            !globalName.equals("^SYS") &&
            !globalName.equals("^NET") &&
            !globalName.regionMatches(0, "^%q", 0, 3))
            return false;
        else
            return true;
    }

}
