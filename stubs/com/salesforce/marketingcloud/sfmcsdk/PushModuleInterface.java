// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.sfmcsdk;

/** The push module that SFMCSdk.mp hands out. */
public interface PushModuleInterface {
}
