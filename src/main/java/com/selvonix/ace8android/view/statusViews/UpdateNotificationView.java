package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.swud.SwudHelper;
import com.selvonix.ace8android.communication.swud.Uploader;
import com.selvonix.ace8android.intergration.MessageReceiver;
import com.selvonix.ace8android.preference.ApplicationSettings;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.VersionComparer;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.List;
import java.util.Map;

/**
 * A view for showing a notification if latest software version for a device is more recent than the
 * version currently in use. Shows the latest version and offers the possibility to update it by
 * clicking the text of the notification. For RIS-module devices the type name and version are
 * first requested from the device and stored.
 *
 */
public class UpdateNotificationView extends RelativeLayout implements MessageReceiver
{
    /** Used for regex split. Split on "-" or "." sign */
    private static final String VERSION_SPLIT_REGEX = "-|\\.";
    /** To be used as replacement when we remove version from filename */
    private static final String EMPTY_STRING = "";
    /** SREC file extension */
    private static final String SREC_FILE_EXTENSION = ".srec";
    /** Used for replacing . with - or vice versa */
    private static final String FILENAME_VERSION_SEPARATOR = "-";
    /** In srec file names the different info sections are separated with _ */
    private static final String FILENAME_SECTION_SEPARATOR = "_";
    /** The proper separator for versions is a dot sign */
    private static final String VERSION_SEPARATOR = ".";
    /** main activity reference */
    private MainActivity mainActivity;
    /** progressbar */
    private ProgressBar progressBar;
    /** notification message storage */
    private String newSoftwareMsg;
    /** btn for closing */
    private ImageButton closeButton;
    /** Update notification textview */
    private TextView notification;
    /** Stored typename from ELEMENT response for RIS-module CXE devices used in swud */
    private String storedTypeName;
    /** Stored version from ELEMENT response for RIS-module CXE devices used in swud */
    private String storedVersion;
    /** To store the message id for typename message for RIS module device support */
    private int dataMessageAppId = -1;
    /** To store the message id for version message for RIS module device support */
    private int versionMessageAppId = -1;

    /**
     * Constructor
     *
     * @param context context
     */
    public UpdateNotificationView( Context context )
    {
        super( context );
        setup();
    }

    /**
     * Constructor
     *
     * @param context context
     * @param attrs attributes
     */
    public UpdateNotificationView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setup();
    }

    /**
     * Constructor
     *
     * @param context context
     * @param attrs attributes
     * @param defStyle styling
     */
    public UpdateNotificationView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        setup();
    }

    /**
     * Performs initial setup
     */
    private void setup()
    {
        if ( getContext() instanceof MainActivity )
        {
            mainActivity = (MainActivity) getContext();
        }
        View.inflate( getContext(), R.layout.view_update_notification_view, this );
        // The notification background color
        setBackgroundResource( R.color.notification_level_notify );
        // The progressbar showing the uploading progress
        this.progressBar = (ProgressBar) findViewById( R.id.updateprogressbar );
        // The textview containing notification
        this.notification = (TextView) findViewById( R.id.update_notification_text );
        // Closing of the update notification
        this.closeButton = (ImageButton) findViewById( R.id.close );
        // Modifying of the progressbar color
        progressBar.getProgressDrawable().setColorFilter( 0xFF00FF00, PorterDuff.Mode.MULTIPLY );
        // Setting onclicklistener for the close btn ( X ) of the view
        closeButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                /*
                 * If running cancel if not hide and set that user has learned the device update
                 * notification
                 */
                if ( Uploader.getInstance( mainActivity ).isRunning() )
                {
                    Uploader.getInstance( mainActivity ).cancel();
                }
                else
                {
                    setVisibility( GONE );
                    // Once dismissed, later instances in the session skip all setup and the view
                    // stays hidden.
                    SessionInfo.getInstance().userLearnedDeviceUpdate();
                }
            }
        } );
        /*
         * If user has not learned about the device update yet
         */
        if ( !SessionInfo.getInstance().hasUserLearnedDeviceUpdate() )
        {
            if ( isInEditMode() )
            {
                setupDemo();
            }
            else
            {
                /*
                 * Request type name and version for CX-E device
                 */
                if ( UISettings.MessagingStyle.CXE.equals( UISettings.getSettings().getMessageStyle() ) )
                {
                    // The view is hidden until both RIS replies arrive and the version check
                    // decides.
                    setVisibility( GONE );
                    sendModemDataAndVersionMessages();
                }
                /*
                 * Station or other device
                 */
                else
                {
                    setVisibility( GONE );
                    setupUpdateNotificationForStation();
                }
            }
        }
        else
        {
            setVisibility( GONE );
        }
    }

    /*************************************************
     * INITIAL SETUP
     *************************************************/

    /**
     * Sets demonstration settings
     */
    private void setupDemo()
    {
        newSoftwareMsg = String.format( "Device software available: %s", "XX.X" );
        notification.setText( newSoftwareMsg );
        setVisibility( VISIBLE );
    }

    /**
     * Sets notification for station device
     */
    private void setupUpdateNotificationForStation()
    {
        if ( SessionInfo.getInstance().isValid() )
        {
            setupUpdateNotification( SessionInfo.getInstance().getTypeName(),
                SessionInfo.getInstance().getSwVersion(), null );
        }
    }

    /**
     * Sets notification for RIS-module device
     */
    private void setupUpdateNotificationForRISModule()
    {
        setupUpdateNotification( storedTypeName, storedVersion, null );
    }

    /**
     * In order to find the latest software for a device we search from given files with keywords(
     * device type ). These files are then compared to current version and newest version is chosen.
     * If this version differs from the version in device a notification is shown to user about the
     * update
     *
     * @param typeName type name
     * @param currentVersion current version
     * @param suffix software suffix
     */
    private void setupUpdateNotification( String typeName, String currentVersion, String suffix )
    {
        // get all the software files
        List<String> files = SwudHelper.getSwFiles( mainActivity );
        // filter the files by type name
        List<String> filteredFiles = SwudHelper.findSwFilesByTypeName( files, typeName );
        // If has found matching files
        if ( !filteredFiles.isEmpty() )
        {
            /*
             * In case of no predefined swu file in settings found one with best version
             */
            String updateFileName;
            String updateVersion;
            int updateVersionDiff = 0;
            boolean hasUpdate = false;
            String preferredFile = Preferences.getPrefSwUpdateVersion( typeName );
            if ( preferredFile == null )
            {
                /*
                 * For all matching files check latest version
                 */
                String newestVersion = EMPTY_STRING;
                String newestSrecFile = null;
                for ( String srecFile : filteredFiles )
                {
                    // get device version from srecfilename
                    String srecVersion = getVersionFromSrecFilename( srecFile );
                    // If version found
                    if ( !srecVersion.isEmpty() )
                    {
                        /*
                         * If previous version found check latest one and reserve filename
                         */
                        if ( hasUpdate )
                        {
                            // The comparison is with the best version found so far; a positive
                            // result means srecVersion is newer, and its difference from the
                            // current version becomes the one passed to the dialog.
                            final int tmpResult = VersionComparer.compare( newestVersion, srecVersion, VERSION_SPLIT_REGEX );
                            if ( tmpResult > 0 )
                            {
                                newestSrecFile = srecFile;
                                newestVersion = srecVersion;
                                updateVersionDiff = VersionComparer.compare( currentVersion, srecVersion, VERSION_SPLIT_REGEX );
                            }
                            // Files after the first are only compared against the running newest;
                            // they do not touch hasUpdate.
                            continue;
                        }
                        /*
                         * This is the first time, check if contains update and reserve filename
                         */
                        else
                        {
                            // The first file with a version is kept as the candidate even when it
                            // is not newer than the device, so a notification text still has a
                            // version to show.
                            updateVersionDiff = VersionComparer.compare( currentVersion, srecVersion, VERSION_SPLIT_REGEX );
                            if ( updateVersionDiff > 0 )
                            {
                                hasUpdate = true;
                            }
                            newestSrecFile = srecFile;
                            newestVersion = srecVersion;
                        }
                    }
                }
                /*
                 * Check among the checkpoints for a more recent version
                 */
                for ( String checkpoint : ApplicationSettings.getSettings().getCheckpoints() )
                {
                    updateFileName = checkpoint;
                    updateVersion = getVersionFromSrecFilename( checkpoint );
                    /*
                     * Is a more recent version than current one and has a file
                     */
                    if ( VersionComparer.compare( currentVersion, updateVersion, VERSION_SPLIT_REGEX ) > 0 &&
                        filteredFiles.contains( checkpoint ) )
                    {
                        hasUpdate = true;
                        newestSrecFile = updateFileName;
                        newestVersion = updateVersion;
                        /*
                         * Has found a checkpoint, no need to search for more
                         */
                        break;
                    }
                }
                // If no file name carried a version, newestSrecFile stays null and the version
                // stays empty.
                updateVersion = newestVersion;
                updateFileName = newestSrecFile;
            }
            else
            {
                /*
                 * Has a predefined value, use that as file name
                 */
                updateFileName = preferredFile;
                updateVersion = getVersionFromSrecFilename( updateFileName );
                // With a preferred file any difference counts as an update, including an older
                // version, so a downgrade is offered too.
                updateVersionDiff = VersionComparer.compare( currentVersion, updateVersion, VERSION_SPLIT_REGEX );
                if ( 0 != updateVersionDiff )
                {
                    hasUpdate = true;
                }
            }
            // Build the notification message for the view
            updateVersion = updateVersion.replaceAll( FILENAME_VERSION_SEPARATOR, VERSION_SEPARATOR );
            newSoftwareMsg = String.format( //
                "Device software available%s: %s",//
                ( suffix != null ? String.format( "(%s)", suffix ) : EMPTY_STRING ),//
                updateVersion );
            // Set the notification text to view
            notification.setText( newSoftwareMsg );
            // Get the (clickable) alertdialog for the software update
            final AlertDialog alertDialog = SwudHelper.getSwudAlertDialog( mainActivity, updateFileName,
                updateVersionDiff );
            // Clicking of the notitification text shows the swu update alertdialog
            notification.setClickable( true );
            notification.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The dialog is not shown while an upload is running, so a second upload
                    // cannot be started from it.
                    if ( !Uploader.getInstance( mainActivity ).isRunning() )
                    {
                        alertDialog.show();
                    }
                }
            } );
            /*
             * Shown only if notifications are enabled and an update is available
             */
            setVisibility( Preferences.isDeviceUpdateNotificationEnabled() && hasUpdate ? VISIBLE : GONE );
        }
    }

    /**
     * Get version from srec filename
     *
     * @param srecFileName srec filename
     * @return version
     */
    private String getVersionFromSrecFilename( String srecFileName )
    {
        // The version is the last "_" section without ".srec", e.g. "ABC_X_1-2-0.srec" gives
        // "1-2-0"; a name with no "_" returns the whole name.
        String[] parts = srecFileName.split( FILENAME_SECTION_SEPARATOR );
        if ( parts.length != 0 )
        {
            return parts[parts.length - 1].replace( SREC_FILE_EXTENSION, EMPTY_STRING );
        }
        return EMPTY_STRING;
    }

    /*************************************************
     * DEVICE VERSION FOR RIS-MODULE DEVICES
     *************************************************/

    /**
     * Sends modem data and application version for RIS-Module devices. These messages are used to
     * get the typename and version for the device which are used for software update file finding
     */
    private void sendModemDataAndVersionMessages()
    {
        // try to get message for modem data
        EMSMessage modemTypeMsg = mainActivity.createMessage( "transponder_module_data" );
        // try to get message for RIS application version
        EMSMessage applicationVersionMsg = mainActivity.createMessage( "transponder_application_version" );
        // If both messages could be created
        if ( modemTypeMsg != null && applicationVersionMsg != null )
        {
            // save appid for modemTypeMsg
            dataMessageAppId = modemTypeMsg.getAppId();
            // send message
            mainActivity.sendMessage( modemTypeMsg, this );
            // save appid for applicationVersionMsg
            versionMessageAppId = applicationVersionMsg.getAppId();
            // send message
            mainActivity.sendMessage( applicationVersionMsg, this );
        }
    }

    /**
     * Searches for Typename and version information from received message. If both values have been
     * received perform a check to see if new version of software is available for the RIS-Module
     * device.
     *
     * @param message message to be examined
     */
    @Override
    public void messageReceived( EMSMessage message )
    {
        // Failed replies leave the stored app id set, so a later reply with the same id can still
        // fill in the value.
        if ( !MessageHelper.isMessageOk( message ) )
        {
            return;
        }
        Map<String, Object> tmpMap = mainActivity.parseMessage( message );
        if ( tmpMap == null )
        {
            return;
        }
        // store the type name or the version depending on the response
        if ( dataMessageAppId == message.getAppId() )
        {
            String typeName = (String) tmpMap.get( "TYPE" );
            if ( typeName != null )
            {
                storedTypeName = typeName;
            }
            // Resetting the id stops a repeated reply from being stored again.
            dataMessageAppId = -1; // ready
        }
        else if ( versionMessageAppId == message.getAppId() )
        {
            String version = (String) tmpMap.get( "value" );
            if ( version != null )
            {
                storedVersion = version;
            }
            versionMessageAppId = -1;
        }
        // if both typename and sw version are found from RIS-module
        if ( null != storedTypeName && null != storedVersion )
        {
            setupUpdateNotificationForRISModule();
        }
    }
}
