/*
 * Runs license and activation work on a background thread. The public request methods only enqueue
 * a PrioritizedItem holding a numeric task code and an optional payload. run() takes these tasks
 * one at a time, calls the shared LicenseClient, and reports each outcome through sendEvent as a
 * Response code; some tasks also show notices or change Settings flag 6. initialize() must run
 * before any task is processed, because it fetches the client and starts the thread. Server expiry
 * times are persisted through updateExpiryDate, and server errors from a status sync go to
 * handleMAPServerError, which turns them into warnings or an application exit.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class LicenseHandler extends BackgroundService implements Runnable {

    /**
     * Set by initialize and cleared when run() exits. getConnectionInfo returns null whenever it
     * is unset.
     */
    private LicenseClient connection;
    /**
     * Becomes true once a task 119 has run, so later 107 syncs stop queueing another 119.
     */
    private boolean licenseUpdated;

    /**
     * The base class receives the target and 1024. The client stays null until initialize, so
     * nothing reaches the server before then.
     */
    public LicenseHandler(final MessageHandler target, final int type) {
        super(target, 1024);
        connection = null;
        licenseUpdated = false;
    }

    /**
     * The shared client is fetched before the thread starts, so the first task in run() already
     * has a connection. Always returns 1.
     */
    public final int initialize() {
        connection = LicenseClient.getInstance();
        this.startThread(this);
        return 1;
    }

    /**
     * Calls shutdown() whatever the flag is. The loops in run() test the shutdown field and end
     * once it is set.
     */
    public final void setRunning(final boolean flag) {
        shutdown();
    }

    public final void setSuspended(final boolean flag) {
    }

    /**
     * Each request method below only queues a task with second argument 1 and returns at once. The
     * work runs later on the worker thread, and its result arrives as a Response event, not as a
     * return value.
     */
    public final void requestStatus() {
        addTask(new PrioritizedItem(103, 1, null));
    }

    public final void checkCachedLicense() {
        addTask(new PrioritizedItem(803, 1, null));
    }

    /**
     * The six strings are packed into one array in this order, and task 105 hands that array
     * unchanged to registerDevice.
     */
    public final void updateLicense(final String licenseCode, final String buildId, final String imei, final String regId, final String deviceGuid, final String appGuid) {
        addTask(new PrioritizedItem(105, 1,
                new String[]{licenseCode, buildId, imei, regId, deviceGuid, appGuid}));
    }

    /**
     * The five values travel in this order as one array, which task 801 passes to
     * sendRegistration2.
     */
    public final void purchaseLicense(final String regId, final String deviceId, final String imei, final String appGuid,
            final String country) {
        addTask(new PrioritizedItem(801, 1,
                new String[]{regId, deviceId, imei, appGuid, country}));
    }

    public final void syncLicense() {
        addTask(new PrioritizedItem(107, 1, null));
    }

    /**
     * The code is the task value as a plain String, and task 109 casts it back.
     */
    public final void registerLicenseCode(final String code) {
        addTask(new PrioritizedItem(109, 1, code));
    }

    /**
     * Task 805 writes the built-in text blocks only when getUpdateVersion returns null.
     */
    public final void loadPriceTable() {
        addTask(new PrioritizedItem(805, 1, null));
    }

    /**
     * Calls to the client block, which is why they run here rather than on the callers' threads.
     * Each task code selects one case, and any case not listed is taken off the queue and dropped.
     */
    @Override
    public final void run() {

        ActivationResponse response;

        // The outer loop lets a Throwable from any task be logged while processing resumes. Only
        // the shutdown flag ends the thread.
        while (!shutdown) {
            try {
                PrioritizedItem task;

                while (!shutdown) {

                    // A null from nextTask makes the loop ask again, as long as the shutdown flag
                    // is not set.
                    if ((task = nextTask()) == null) {
                        continue;
                    }

                    switch (task.getCode()) {

                        // Sends 952 when the client reports a registration, otherwise 955. No
                        // server round trip is made here.
                        case 101: {
                            if (connection.isRegistered()) {
                                sendEvent(new Response(952, null));
                            } else {
                                sendEvent(new Response(955, null));
                            }
                            break;
                        }
                        // For this status query, replyField 1 counts as success and the whole
                        // response is sent with 915. Any other value is boxed and sent alone with
                        // 910.
                        case 103: {
                            response = new ActivationResponse();
                            connection.queryRegistrationStatus2(response);
                            if (response.replyField == 1) {
                                sendEvent(new Response(915, response));
                            } else {
                                sendEvent(new Response(910, new Integer(response.replyField)));
                            }
                            break;
                        }
                        // registerDevice uses the opposite convention to the status query above:
                        // replyField 0 is success (920). Any other value is forwarded with 906.
                        case 105: {
                            final String[] ident = (String[]) task.getValue();
                            response = new ActivationResponse();
                            connection.registerDevice(ident, response);
                            if (response.replyField == 0) {
                                sendEvent(new Response(920, response));
                            } else {
                                sendEvent(new Response(906, new Integer(response.replyField)));
                            }
                            break;
                        }
                        // Full status sync. The expiry time is stored first, so the notice built
                        // below reads the updated ExpiryDate value.
                        case 107: {
                            response = new ActivationResponse();
                            connection.queryRegistrationStatus2(response);
                            updateExpiryDate(response.time);
                            // A nonzero errCode takes only the error path, and no 905 event is
                            // sent for this sync.
                            if (response.errCode != 0) {
                                handleMAPServerError(response);
                            } else if (response.tiles < 1) {
                                Settings.setBoolean(6, false);
                                sendEvent(new Response(905, new Integer(response.tiles)));
                                if (!EngineManager.checkClock2(Settings.now())) {
                                    sendEvent(new Response(963, null));
                                } else {
                                    sendEvent(new Response(961, null));
                                }
                            } else {
                                // When flag 6 is set, the notice combines the tile count with the
                                // expiry date. The date stays empty when the expiry time is -1.
                                if (Settings.getBoolean(6)) {
                                    String date = "";
                                    if (ExpiryDate.getExpiryTime() != -1) {
                                        // The date is read in GMT and built as day.month.year.
                                        // Calendar.MONTH counts from 0, hence the +1, and
                                        // single-digit days and months get no leading zero.
                                        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                        cal.setTime(new Date(ExpiryDate.getExpiryTime()));
                                        int year = cal.get(Calendar.YEAR);
                                        int month = cal.get(Calendar.MONTH) + 1;
                                        int day = cal.get(Calendar.DATE);
                                        date = String.valueOf(day) + "." + String.valueOf(month) + "." + String.valueOf(year);
                                    }

                                    DisplayQueue.showNotice(Resources.getFormattedString("MAP_LOADING_ON",
                                                                                         Integer.toString(response.tiles))
                                                            + ". " + Resources.getFormattedString("LICENSE_EXPIRATION_DATE",
                                                                                                  date));
                                } else {
                                    DisplayQueue.showNotice(Resources.getLocalisedString("MAP_LOADING_OFF"));
                                }
                                // 905 with the tile count is sent whether flag 6 was on or off.
                                sendEvent(new Response(905, new Integer(response.tiles)));
                            }
                        }
                        // After each sync the version check 119 is queued until it has run once.
                        // Because licenseUpdated is set only inside 119, several syncs handled
                        // before it runs each queue another check.
                        if (!licenseUpdated) {
                            addTask(new PrioritizedItem(119, 1, null));
                        }
                        break;

                        // Activation with a user-entered code. An alert is pushed before the
                        // blocking call and dismissed after it. If activateLicense2 throws, the
                        // catch in run() logs it and dismissAlert is not reached.
                        case 109: {
                            final String regCode = (String) task.getValue();
                            DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("REGISTRATIONVIEW_CONN"), 6);
                            response = new ActivationResponse();
                            connection.activateLicense2(response, regCode);
                            // The expiry time is saved before the result is checked, so a new
                            // value is kept even when the reply reports an error.
                            updateExpiryDate(response.time);
                            DisplayQueue.dismissAlert();
                            // Success needs both errCode 0 and replyField 0. With errCode 0 and
                            // any other replyField, nothing is shown and no event is sent.
                            if (response.errCode == 0) {
                                if (response.replyField == 0) {
                                    // Flag 6 is cleared only if it was set and the server granted
                                    // zero tiles. Otherwise the flag is left as it was.
                                    if (Settings.getBoolean(6) && response.tiles == 0) {
                                        Settings.setBoolean(6, false);
                                    }

                                    String date = "";
                                    if (ExpiryDate.getExpiryTime() != -1) {
                                        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                        cal.setTime(new Date(ExpiryDate.getExpiryTime()));
                                        int year = cal.get(Calendar.YEAR);
                                        int month = cal.get(Calendar.MONTH) + 1;
                                        int day = cal.get(Calendar.DATE);
                                        date = String.valueOf(day) + "." + String.valueOf(month) + "." + String.valueOf(year);
                                    }

                                    DisplayQueue.pushInfo(Resources.getFormattedString("NOTE_LICENSE_UPDATED",
                                                                                       Integer.toString(response.tiles))
                                                          + ". " + Resources.getFormattedString("LICENSE_EXPIRATION_DATE",
                                                                                                date));
                                    sendEvent(new Response(905, new Integer(response.tiles)));
                                }
                            } else {
                                // Among error replies, only replyField 8192 turns flag 6 off and
                                // sends 902. Every other error shows the invalid-code warning and
                                // sends no event.
                                if (response.replyField == 8192) {
                                    Settings.setBoolean(6, false);
                                    DisplayQueue.pushWarning(Resources.getLocalisedString("NOTE_LICENSE_ERROR")
                                                           + " " + Resources.getLocalisedString("MAP_LOADING_OFF"));
                                    sendEvent(new Response(902, new Integer(response.tiles)));
                                } else {
                                    DisplayQueue.pushWarning(Resources.getLocalisedString("INVALID_LICENCE_CODE"));
                                }
                            }
                            break;
                        }
                        // Only the first two strings of the payload are used. State 1 sends 925
                        // and then exits the application; any other state is boxed and sent with
                        // 907.
                        case 115: {
                            final String[] license = (String[]) task.getValue();

                            final int state = connection.sendUnRegistration2(license[0], license[1]);

                            if (state == 1) {
                                sendEvent(new Response(925, null));
                                EngineManager.applicationExit2(1, "unreg OK");
                            } else {
                                sendEvent(new Response(907, new Integer(state)));
                            }
                            break;
                        }
                        // licenseUpdated is set whatever the outcome. A null version, meaning no
                        // newer version or a failed comparison, sends nothing.
                        case 119:
                            final String version = getUpdateVersion();
                            licenseUpdated = true;

                            if (version != null) {
                                sendEvent(new Response(940, version));
                            }
                            break;

                        case 801: {
                            final String[] purchaseString = (String[]) task.getValue();
                            response = new ActivationResponse();
                            response.replyField = 1; // fail by default
                            connection.sendRegistration2(purchaseString, response);
                            // Only an explicit 0 from sendRegistration2 counts as success (930).
                            // Any other value, including the preset 1, goes out with 935.
                            if (response.replyField == 0) {
                                sendEvent(new Response(930, response));
                            } else {
                                sendEvent(new Response(935, new Integer(response.replyField)));
                            }
                            break;
                        }
                        // Looks for a registration stored on the server for this device. It tries
                        // the IMEI first (idType 2), then the location string (idType 1), and the
                        // first query that answers replyField 1 wins. 959 is sent when there is no
                        // adapter or neither query matches.
                        case 803: {
                            final LocationSource source = EngineManager.getDeviceAdapter();
                            boolean success = false;
                            int idType = -1;
                            if (source != null) {
                                response = new ActivationResponse();
                                if (source.getImei() != null) {
                                    response = new ActivationResponse();
                                    connection.queryRegistrationStatusById(response, source.getImei());
                                    if (response.replyField == 1) {
                                        success = true;
                                        idType = 2;

                                    }
                                }
                                if (!success) {
                                    if (source.getLocationString(true) != null) {
                                        // When the IMEI is null, this query fills the response
                                        // created just before the IMEI check. Otherwise it reuses
                                        // the response from the IMEI attempt.
                                        connection.queryRegistrationStatusById(response, source.getLocationString(true));
                                        if (response.replyField == 1) {
                                            success = true;
                                            idType = 1;
                                        }
                                    }
                                }

                                // check if we managed to get valid data
                                if (success) {
                                    // Integer.valueOf(String.valueOf(idType)) yields the same
                                    // boxed value as idType, here 1 or 2.
                                    sendEvent(new Response(957, Integer.valueOf(String.valueOf(idType))));
                                } else {
                                    sendEvent(new Response(959, null));
                                }
                            } else {
                                sendEvent(new Response(959, null));
                            }
                            break;
                        }
                        case 805:

                            String updateVersion;
                            // A non-null result means a newer application version exists. Its
                            // version string is sent with 946 and Settings are left untouched. A
                            // null result also covers a failed query, so the built-in blocks are
                            // written in that case as well.
                            if ((updateVersion = getUpdateVersion()) == null) {
                                // store the built-in price tables
                                Settings.setText(0, "0010658;035;http://wap.vendor.example/LMServer/Download.do?;;P01\nsms;61411,61412,61415,61418;19929292;3.50;3;10.50;AUD;BIT\ncc;61411,61412,61415,61418;8.00;AUD;BIT;26.00;AUD;BIT;78.00;AUD;BIT\nsms;3295,3247,3248,3249;3443;1.00;5;5.00;EUR;BIT\ncc;3295,3247,3248,3249;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;35840;173372;1.00;5;5.00;EUR;BIT\ncc;35840;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;35850,35841,35844,35845;173372;0.85;6;4.80;EUR;BIT\ncc;35850,35841,35844,35845;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;49176,49179;82066;1.99;3;5.97;EUR;BIT\ncc;49176,49179;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;49151,491520,49160,49161,49162,49170,49171,49172,49173,49174,49175;82066;1.99;3;5.97;EUR;BIT\ncc;49151,491520,49160,49161,49162,49170,49171,49172,49173,49174,49175;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;49157,49163,49177,49178;82066;2.00;3;6.00;EUR;BIT\ncc;49157,49163,49177,49178;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;852923,852920;501882;20.00;3;60.00;HKD;BIT\ncc;852923,852920;40.00;HKD;BIT;130.00;HKD;BIT;392.00;HKD;BIT\nsms;35387;57581;1.00;5;5.00;EUR;BIT\ncc;35387;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;35386;57581;1.05;5;5.25;EUR;BIT\ncc;35386;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;60120,60193;36999;3.00;8;24.00;MYR;BIT\ncc;60120,60193;18.80;MYR;BIT;61.00;MYR;BIT;183.00;MYR;BIT\nsms;3162,3165;4010;0.90;6;5.40;EUR;BIT\ncc;3162,3165;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;48602,48601;7998;9.00;2;18.00;PLN;BIT\ncc;48602,48601;15.00;PLN;BIT;49.00;PLN;BIT;147.00;PLN;BIT\nsms;3516093,3516693,35193,35196,35191;3399;1.00;5;5.00;EUR;BIT\ncc;3516093,3516693,35193,35196,35191;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;65964,65965,65981,65961,65985,65968;75141;3.00;4;12.00;SGD;BIT\ncc;65964,65965,65981,65961,65985,65968;7.80;SGD;BIT;25.50;SGD;BIT;76.50;SGD;BIT\nsms;3460,3465;5525;0.90;6;5.40;EUR;BIT\ncc;3460,3465;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;4670,4673,4678,46674;72172;10.00;5;50.00;SEK;BIT\ncc;4670,4673,4678,46674;41.00;SEK;BIT;134.00;SEK;BIT;402.00;SEK;BIT\nsms;66181;80810;40.00;6;240.00;TBH;BIT\ncc;66181;183.00;TBH;BIT;595.00;TBH;BIT;1786.00;TBH;BIT\nsms;4477,4478,4479,44121276,44151571,44161380,44207362,44208264,44973,4470;87050;1.50;3;4.50;GBP;BIT\ncc;4477,4478,4479,44121276,44151571,44161380,44207362,44208264,44973,4470;3.30;GBP;BIT;10.90;GBP;BIT;32.90;GBP;BIT\nsms;33609,33660,336745;71456;0.50;10;5.00;EUR;BIT\ncc;33609,33660,336745;4.90;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT\nsms;4176,4178,4179;9911;3.00;3;9.00;CHF;BIT\ncc;4176,4178,4179;6.00;CHF;BIT;20.00;CHF;BIT;60.00;CHF;BIT\nsms;79017;4243;69.99;3;209.97;RUB;BIT\ncc;79017;141.90;RUB;BIT;461.00;RUB;BIT;1383.00;RUB;BIT\nsms;7095,7913;4243;69.99;3;209.97;RUB;BIT\ncc;7095,7913;141.90;RUB;BIT;461.00;RUB;BIT;1383.00;RUB;BIT\ncc;1206,1813,1281,1209,1334,1917,1704,1410;5.00;USD;BIT;17.00;USD;BIT;49.00;USD;BIT\ncc;UNIVERSAL;4.00;EUR;BIT;13.00;EUR;BIT;39.00;EUR;BIT");
                                // Text slots 0, 1 and 2 each receive one fixed block. Each set of
                                // writes replaces whatever those slots held before.
                                Settings.setText(1, "0010659;035;http://wap.vendor.example/LMServer/Download.do?;;P01\nsms;61411,61412,61415,61418;19929292;3.50;7;24.50;AUD;BIT\ncc;61411,61412,61415,61418;19.80;AUD;BIT\nsms;3295,3247,3248,3249;3443;1.00;12;12.00;EUR;BIT\ncc;3295,3247,3248,3249;9.90;EUR;BIT\nsms;35840;173372;1.00;12;12.00;EUR;BIT\ncc;35840;9.90;EUR;BIT\nsms;35850,35841,35844,35845;173372;0.85;14;11.90;EUR;BIT\ncc;35850,35841,35844,35845;9.90;EUR;BIT\nsms;49176,49179;82066;1.99;6;11.94;EUR;BIT\ncc;49176,49179;9.90;EUR;BIT\nsms;49151,491520,49160,49161,49162,49170,49171,49172,49173,49174,49175;82066;1.99;6;11.94;EUR;BIT\ncc;49151,491520,49160,49161,49162,49170,49171,49172,49173,49174,49175;9.90;EUR;BIT\nsms;49157,49163,49177,49178;82066;2.00;6;12.00;EUR;BIT\ncc;49157,49163,49177,49178;9.90;EUR;BIT\nsms;852923,852920;501882;20.00;6;120.00;HKD;BIT\ncc;852923,852920;99.70;HKD;BIT\nsms;35387;57581;1.00;12;12.00;EUR;BIT\ncc;35387;9.90;EUR;BIT\nsms;35386;57581;1.05;12;12.60;EUR;BIT\ncc;35386;9.90;EUR;BIT\nsms;60120,60193;36999;3.00;18;54.00;MYR;BIT\ncc;60120,60193;49.60;MYR;BIT\nsms;3162,3165;4010;0.90;14;12.90;EUR;BIT\ncc;3162,3165;9.90;EUR;BIT\nsms;48602,48601;7998;9.00;5;45.00;PLN;BIT\ncc;48602,48601;37.40;PLN;BIT\nsms;3516093,3516693,35193,35196,35191;3399;1.00;12;12.00;EUR;BIT\ncc;3516093,3516693,35193,35196,35191;9.90;EUR;BIT\nsms;65964,65965,65981,65961,65985,65968;75141;3.00;8;24.00;SGD;BIT\ncc;65964,65965,65981,65961,65985,65968;19.90;SGD;BIT\nsms;3460,3465;5525;0.90;14;12.90;EUR;BIT\ncc;3460,3465;9.90;EUR;BIT\nsms;4670,4673,4678,46674;72172;10.00;13;130.00;SEK;BIT\ncc;4670,4673,4678,46674;102.00;SEK;BIT\nsms;66181;80810;40.00;14;560.00;TBH;BIT\ncc;66181;454.00;TBH;BIT\nsms;4477,4478,4479,44121276,44151571,44161380,44207362,44208264,44973,4470;87050;1.50;7;10.50;GBP;BIT\ncc;4477,4478,4479,44121276,44151571,44161380,44207362,44208264,44973,4470;8.30;GBP;BIT\nsms;33609,33660,336745;71456;0.50;24;12.00;EUR;BIT\ncc;33609,33660,336745;9.90;EUR;BIT\nsms;4176,4178,4179;9911;3.00;6;18.00;CHF;BIT\ncc;4176,4178,4179;15.50;CHF;BIT\nsms;79017;4243;69.99;7;489.93;RUB;BIT\ncc;79017;351.00;RUB;BIT\nsms;7095,7913;4243;69.99;7;489.93;RUB;BIT\ncc;7095,7913;351.00;RUB;BIT\ncc;1206,1813,1281,1209,1334,1917,1704,1410;12.50;USD;BIT\ncc;UNIVERSAL;9.90;EUR;BIT");
                                Settings.setText(2, "0010656;035;http://wap.vendor.example/LMServer/Download.do?;;P01\ncc;61411,61412,61415,61418;39.90;AUD;BIT;138.50;AUD;BIT;299.00;AUD;BIT\ncc;3295,3247,3248,3249;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;35840;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;35850,35841,35844,35845;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;49176,49179;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;49151,491520,49160,49161,49162,49170,49171,49172,49173,49174,49175;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;49157,49163,49177,49178;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;852923,852920;200.00;HKD;BIT;695.00;HKD;BIT;1500.00;HKD;BIT\ncc;35387;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;35386;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;60120,60193;93.50;MYR;BIT;324.00;MYR;BIT;700.00;MYR;BIT\ncc;3162,3165;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;48602,48601;75.50;PLN;BIT;262.00;PLN;BIT;566.50;PLN;BIT\ncc;3516093,3516693,35193,35196,35191;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;65964,65965,65981,65961,65985,65968;39.00;SGD;BIT;135.00;SGD;BIT;292.00;SGD;BIT\ncc;3460,3465;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;4670,4673,4678,46674;205.00;SEK;BIT;711.00;SEK;BIT;1536.00;SEK;BIT\ncc;66181;912.00;TBH;BIT;3163.00;TBH;BIT;6831.00;TBH;BIT\ncc;4477,4478,4479,44121276,44151571,44161380,44207362,44208264,44973,4470;16.80;GBP;BIT;58.00;GBP;BIT;125.90;GBP;BIT\ncc;33609,33660,336745;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT\ncc;4176,4178,4179;30.70;CHF;BIT;106.70;CHF;BIT;230.50;CHF;BIT\ncc;79017;705.00;RUB;BIT;2442.50;RUB;BIT;5274.90;RUB;BIT\ncc;7095,7913;705.00;RUB;BIT;2442.50;RUB;BIT;5274.90;RUB;BIT\ncc;1206,1813,1281,1209,1334,1917,1704,1410;25.00;USD;BIT;89.00;USD;BIT;199.00;USD;BIT\ncc;UNIVERSAL;19.90;EUR;BIT;69.00;EUR;BIT;149.00;EUR;BIT");

                                // 945 signals that the built-in blocks were stored.
                                sendEvent(new Response(945, null));

                            } else {
                                sendEvent(new Response(946, updateVersion));
                            }
                            break;
                    }
                }
            } catch (final Throwable ex) {
                // The failing task is not retried. The outer loop restarts and the next task is
                // taken.
                log("service EX: " + ex.toString());
            }

        }
        // Shutting down...
        connection = null;
        // Fired after the client is cleared, so from then on getConnectionInfo returns null.
        fireEvent(new AppEvent(3, null));

        log("Leaving thread.");
    }

    /**
     * Sends this MIDlet's version property to the client and returns the server's version only if
     * it compares as larger. Both strings are compared as integers after each '.' becomes '0'. For
     * example, "1.2.3" gives 10203 and "1.3.0" gives 10300, so "1.3.0" is returned. It returns
     * null when either version is missing, the server's version is equal or lower, or parsing
     * throws.
     */
    private final String getUpdateVersion() {
        String updateVer = null;
        final String currentVer = ViewManager.getMidlet().getAppProperty("MIDlet-Version");
        updateVer = connection.queryAppVersionInfo2(currentVer);
        if (updateVer != null) {
            if (currentVer != null) {
                try {
                    return Integer.parseInt(currentVer.replace('.', '0')) < Integer.parseInt(updateVer.replace('.', '0')) ? updateVer : null;
                } catch (final Exception ex) {
                }
            }
        }
        return null;
    }

    public final void onConfirmation(final int msgId, final boolean error, final String msg) {
        // Nothing
    }

    /**
     * Turns the error fields of a failed sync into a user-visible outcome. Most branches clear
     * flag 6 and add the MAP_LOADING_OFF text, and errDetail comes from describeError for both the
     * logs and the warnings.
     */
    private final void handleMAPServerError(final ActivationResponse response) {
        String errDetail = null;
        log("handleMAPServerError(): " + response.toString());
        errDetail = response.describeError();
        // Codes 1 and 3 handle causes the same way. Cause -400 does nothing, -300 gives the
        // permission warning, -200 the server-connection warning, and any other cause the generic
        // license warning. Only the log tag differs between the two codes.
        switch (response.errCode) {
            case 1:
                switch (response.errCause) {
                    case -400:
                        break;
                    case -300:
                        Settings.setBoolean(6, false);
                        DisplayQueue.pushWarning(Resources.getLocalisedString("ERROR_CONNECTION_PERMISSION") + " "
                                               + Resources.getLocalisedString("MAP_LOADING_OFF"));
                        break;
                    case -200:
                        Settings.setBoolean(6, false);
                        DisplayQueue.pushWarning(Resources.getLocalisedString("ERROR_CONNECTION_TO_SERVER") + " "
                                               + Resources.getLocalisedString("MAP_LOADING_OFF"));
                        break;
                    default:
                        log("handleServerError(1) " + response.errCode + " Cause:" + response.errCause);
                        Settings.setBoolean(6, false);
                        DisplayQueue.pushWarning(Resources.getLocalisedString("NOTE_LICENSE_ERROR") + errDetail + ". " + Resources.getLocalisedString("MAP_LOADING_OFF"));
                        break;
                }
                break;

            // Codes 2 and 5 are only logged, and flag 6 keeps its value.
            case 2:
                log("handleServerErrorCode(): invalid param error: " + errDetail);
                break;

            case 3:
                switch (response.errCause) {
                    case -400:
                        break;
                    case -300:
                        Settings.setBoolean(6, false);
                        DisplayQueue.pushWarning(Resources.getLocalisedString("ERROR_CONNECTION_PERMISSION") + " "
                                               + Resources.getLocalisedString("MAP_LOADING_OFF"));
                        break;
                    case -200:
                        Settings.setBoolean(6, false);
                        DisplayQueue.pushWarning(Resources.getLocalisedString("ERROR_CONNECTION_TO_SERVER") + " "
                                               + Resources.getLocalisedString("MAP_LOADING_OFF"));
                        break;
                    default:
                        log("handleServerError(2) " + response.errCode + " Cause:" + response.errCause);
                        Settings.setBoolean(6, false);
                        DisplayQueue.pushWarning(Resources.getLocalisedString("NOTE_LICENSE_ERROR") + errDetail + ". " + Resources.getLocalisedString("MAP_LOADING_OFF"));
                        break;
                }
                break;

            // Codes 4, 6 and 9 share the generic license warning and turn flag 6 off.
            case 4:
            case 6:
            case 9:
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(Resources.getLocalisedString("NOTE_LICENSE_ERROR") + errDetail + ". " + Resources.getLocalisedString("MAP_LOADING_OFF"));
                break;

            case 5:
                log("handleServerError(): No Maps, invalid state: " + errDetail);
                break;

            // Cause 1 clears flag 6 and sends 900 and then 961. Cause 2 exits the application. Any
            // other cause gives the severe-state warning.
            case 7:
                if (response.errCause == 1) {
                    Settings.setBoolean(6, false);
                    sendEvent(new Response(900, null));
                    sendEvent(new Response(961, null));
                } else if (response.errCause == 2) {
                    EngineManager.applicationExit2(3, "server time lock: " + errDetail);
                } else {
                    log("handleMAPServerError(): License error, invalid state: " + errDetail);
                    Settings.setBoolean(6, false);
                    DisplayQueue.pushWarning(Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", errDetail)
                                           + Resources.getLocalisedString("MAP_LOADING_OFF"));
                }
                break;

            // Code 8 exits the application with status 3 and no warning.
            case 8:
                EngineManager.applicationExit2(3, "server not reg lock: " + errDetail);
                break;

            case 10:
                log("handleServerError(): License error, invalid state: " + errDetail);
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", errDetail)
                                       + Resources.getLocalisedString("MAP_LOADING_OFF"));
                break;

            // Unknown codes get the same treatment as code 10: a log line, flag 6 off and the
            // severe-state warning.
            default:
                log("handleServerError(): Default case, invalid state: " + errDetail);
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", errDetail)
                                       + Resources.getLocalisedString("MAP_LOADING_OFF"));
                break;
        }
    }

    /**
     * A value of -1 is skipped, and so is a value equal to the stored expiry, so repeated syncs do
     * not rewrite the registration data. The in-memory expiry is set before saving, so if the save
     * throws, the new value stays in memory and the error is only logged.
     */
    private final void updateExpiryDate(final long date) {
        if (date != -1 && date != ExpiryDate.getExpiryTime()) {
            ExpiryDate.setExpiry(date);
            try {
                EngineManager.getAppFolderEngine().saveRegistrationData();
                log("updateExpDate ok");
            } catch (final Exception ex) {
                log("updateExpDate failed: " + ex);
            }
        }
    }

    /**
     * Returns the client's download URL, or null before initialize and after the thread has
     * exited.
     */
    public final String getConnectionInfo() {
        return connection != null ? connection.getDownloadUrl() : null;
    }

    /**
     * Sends 963 at once on the caller's thread without going through the task queue, and
     * licenseExpired does not affect what is sent.
     */
    public final void notifyUnregistered(boolean licenseExpired) {
        sendEvent(new Response(963, null));

    }

}
