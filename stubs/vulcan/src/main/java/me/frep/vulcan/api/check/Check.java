// Stand-in for Vulcan's API type me.frep.vulcan.api.check.Check (the anticheat is not served by
// any registry here); only the member the plug-in calls.
package me.frep.vulcan.api.check;

public interface Check {

    String getName();
}
