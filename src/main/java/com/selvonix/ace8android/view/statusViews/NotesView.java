package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.element.communication.ElementCharacterSet;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.PascalString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A custom edit text for handling notes. Uses EMS msg or ACX message to read (From device in focus)
 * or save notes to device depending on the device type. Shows at least two lines. Shows the
 * current number of characters and its max characters as support text.
 *
 */
public class NotesView extends CustomEditText implements AdjustmentElement
{
    private static final int SUPPORT_TEXT_PADDING_DP = 5;
    private static final int DEFAULT_MAX_CHARACTERS = 200;
    private static final int MIN_LINES = 2;
    /** Logger for logging */
    private static final Logger logger = LoggerFactory.getLogger( NotesView.class );
    private static float sSupportTextPadding;
    /** Main activity reference */
    private MainActivity mMainActivity;
    /** Support text size in pixels, read from the attributes */
    private float mSupportTextSize;
    /** Paint for the text */
    private Paint mTextPaint;
    /** The baseline for the text */
    private float supportTextHeight;
    /** Save value changed support object */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport( this );
    /** Boolean for knowing if we are changing the value */
    private boolean mValueChanging = false;
    /** Boolean for knowing if we have changed the value */
    private boolean mValueChanged = false;
    /** Current write message id */
    private Integer mWriteMessage = -1;
    /** Current number of characters */
    private int mCharacters = 0;
    /** Max characters allowed */
    private int mMaxCharacters = DEFAULT_MAX_CHARACTERS;
    /** Boolean for the state of the editor done action */
    private boolean mDoneEnabled = false;
    /** Current EMS general notes message id */
    private Integer mNotesAppId1 = -1;
    /** Current ACX notes message id */
    private Integer mNotesAppId2 = -1;
    /** Boolean for using EMS General notes read message */
    private boolean mUseGeneralNotes = true;
    /** Boolean for using ACX notes read message */
    private boolean mUseAcxNotes = true;
    /** Error color filter for the support text */
    private final PorterDuffColorFilter mSupportTextErrorCF = new PorterDuffColorFilter(
        Color.argb( 255, 232, 77, 61 ), android.graphics.PorterDuff.Mode.SRC_ATOP );

    /**
     * Constructor
     *
     * @param context context
     */
    public NotesView( Context context )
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
    public NotesView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        readAttributeset( attrs );
        setup();
    }

    /**
     * Constructor
     *
     * @param context context
     * @param attrs attributes
     * @param defStyle styling
     */
    public NotesView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        readAttributeset( attrs );
        setup();
    }

    /**
     * Perform initial setup
     */
    private void setup()
    {
        // The view stays disabled until a notes read succeeds and sets the character limit.
        setEnabled( false );
        if ( getContext() instanceof MainActivity )
        {
            mMainActivity = (MainActivity) getContext();
        }
        // The padding is static, so every instance shares the value set by the most recently
        // constructed one.
        sSupportTextPadding = ViewHelper.pixelsFromDP( getContext(), SUPPORT_TEXT_PADDING_DP );
        setImeOptions( EditorInfo.IME_ACTION_DONE );
        setMinLines( MIN_LINES );
        setOnImeBackListener( new OnImeBackListener()
        {
            @Override
            public void OnBack( CustomEditText editText )
            {
                mValueChanging = false;
            }
        } );
        setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View view, boolean b )
            {
                mValueChanging = b;
            }
        } );
        setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                mValueChanging = true;
            }
        } );
        setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                if ( EditorInfo.IME_ACTION_DONE == actionId )
                {
                    // Done fires the save request; the keyboard stays open while easy
                    // multi-editing is on, so editing can go on in another field.
                    saveValueChangedSupport.fire( true );
                    if ( !Preferences.isEasyMultiEditingEnabled() )
                    {
                        InputMethodCloser.closeInput( v );
                    }
                    return true;
                }
                return false;
            }
        } );
        setBackgroundColor( getResources().getColor( R.color.notesview_background ) );
        if ( isInEditMode() )
        {
            setText( "Edit mode: nothing to declare but this is still a rather long text so we see the effects and style of the view" );
        }
        configureSupportTextPaint();
    }

    /**
     * Reads additional attributes from attributeset
     *
     * @param attrs attributes
     */
    private void readAttributeset( AttributeSet attrs )
    {
        TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.NotesView );
        int N = a.getIndexCount();
        for ( int i = 0; i < N; ++i )
        {
            int attr = a.getIndex( i );
            switch ( attr )
            {
                case R.styleable.NotesView_supporttextsize:
                    // The 40 px default applies only when the attribute is present but
                    // unresolvable; without the attribute the size stays 0, and the counter text
                    // draws at size 0.
                    mSupportTextSize = a.getDimensionPixelSize( attr, 40 );
                    break;
            }
        }
        a.recycle();
    }

    /**
     * Sets the text paint options for the character count support text
     */
    private void configureSupportTextPaint()
    {
        mTextPaint = new Paint();
        mTextPaint.setColor( getResources().getColor( R.color.grey_darker ) );
        mTextPaint.setTextAlign( Paint.Align.RIGHT );
        mTextPaint.setTextSize( mSupportTextSize );
        mTextPaint.setAntiAlias( true );
        // The text size is used as the baseline, so the counter sits one text height below the top
        // edge.
        supportTextHeight = mTextPaint.getTextSize();
    }

    /*
     * Ensure that the ime options are modified
     */
    @Override
    public InputConnection onCreateInputConnection( EditorInfo outAttrs )
    {
        InputConnection conn = super.onCreateInputConnection( outAttrs );
        // keep the done action available for multi-line text
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    /** Draws the character count as text to upper right corner */
    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        mCharacters = getText().length();
        // With right alignment the x coordinate is the text's right end, e.g. a 200 px wide view
        // with 5 px padding ends "12/200" at 195 px.
        canvas.drawText( mCharacters + "/" + mMaxCharacters, getWidth() - sSupportTextPadding,
            supportTextHeight, mTextPaint );
    }

    @Override
    public void messageReceived( EMSMessage message )
    {
        /*
         * If save message make sure it was applied
         */
        if ( message.getAppId() == mWriteMessage.intValue() )
        {
            // A status-type reply reports the result through its status code; any other reply
            // carries the result in its first payload byte, where zero means success.
            if ( message.getMessageType() == MessageType.MESSAGE_TYPE_STATUS )
            {
                if ( MessageHelper.isMessageOk( message ) )
                {
                    logger.debug( "Notes writing succeeded" );
                }
                else
                {
                    logger.warn(
                        "Notes writing failed: Getting notes fails: {}", MessageHelper.getStatusCode( message ) );
                }
            }
            else
            {
                if ( message.getPayload()[0] == 0 )
                {
                    logger.debug( "Notes writing succeeded" );
                }
                else
                {
                    logger.warn( "Notes writing failed: {}", message.getPayload()[0] );
                }
            }
            mValueChanged = false;
            mWriteMessage = -1;
        }
        /*
         * Perform reading messages operation only if we are not focusing to the view and value has
         * not been changed. Can avoid unwanted issues if message come asynchronously after new
         * value has been applied but old has been received
         */
        else if ( !mValueChanging && !mValueChanged )
        {
            // Each read id is reset to -1 once handled, so a duplicate reply with the same id is
            // not applied twice.
            if ( mUseGeneralNotes && message.getAppId() == mNotesAppId1.intValue() )
            {
                generalNotesHandling( message );
            }
            else if ( mUseAcxNotes && message.getAppId() == mNotesAppId2.intValue() )
            {
                acxNotesHandling( message );
            }
        }
    }

    /**
     * Performs operations on received general Notes message response. Sets character limit if
     * message is of correct type
     *
     * @param message message
     */
    public void generalNotesHandling( EMSMessage message )
    {
        /*
         * Check if correct message type
         */
        if ( MessageType.MESSAGE_TYPE_GENERAL.equals( message.getMessageType() ) )
        {
            // A successful general read turns ACX reading off for good, so later reads and saves
            // use only the general notes message.
            mUseAcxNotes = false;
            // The first payload byte is the device's character limit; masking with 0xFF reads it
            // unsigned, so 0xC8 gives 200 rather than -56, and 0 leaves a limit of zero
            // characters.
            mMaxCharacters = ( message.getPayload()[0] ) & 0x00FF;
            setFilters( new InputFilter[] { new InputFilter.LengthFilter( mMaxCharacters ) } );
            setEnabled( true );
            // The note text starts at payload offset 1, after the limit byte, as a length-prefixed
            // Pascal string.
            setText( PascalString.getPascalString( message.getPayload(), 1 ).left );
        }
        else
        {
            // A reply of any other type means the device lacks general notes; they stay off and
            // ACX becomes the only path for reads and saves.
            mUseGeneralNotes = false;
            logger.warn( "Notes read failure: {}", MessageHelper.getStatusCode( message ) );
        }
        mNotesAppId1 = -1;
    }

    /**
     * ACX notes can only contain 100 characters
     *
     * @param message message
     */
    public void acxNotesHandling( EMSMessage message )
    {
        /*
         * Check if the read succeeded
         */
        byte[] payload = message.getPayload();
        // A first payload byte of zero marks a successful read; on any other value the view stays
        // disabled and keeps its old limit.
        if ( payload[0] == 0 )
        {
            mMaxCharacters = 100;
            setFilters( new InputFilter[] { new InputFilter.LengthFilter( mMaxCharacters ) } );
            setEnabled( true );
            if ( payload.length > 2 )
            {
                // The length byte at offset 2 is read unsigned and capped by the bytes actually
                // present after offset 3, so a length larger than the payload cannot read past its
                // end.
                int nbrChars = Math.min( payload[2] & 0xFF, payload.length - 3 );
                // Trimming drops the padding that ACX writes leave after a note shorter than 100
                // bytes.
                String text = new String( payload, 3, nbrChars, ElementCharacterSet.getElementCharset() ).trim();
                setText( text );
            }
        }
        mNotesAppId2 = -1;
    }

    @Override
    public void sendMessage()
    {
        /*
         * EMS Notes
         *
         * Send general notes message if supported
         */
        if ( mUseGeneralNotes )
        {
            EMSMessage message = new EMSMessage.Factory( MessageType.MESSAGE_TYPE_GENERAL ).withCommand(
                GeneralMessage.EMS_NOTES ).withRunningAppId().build();
            mNotesAppId1 = message.getAppId();
            mMainActivity.sendMessage( message, this );
        }
        /*
         * ACX notes
         *
         */
        if ( mUseAcxNotes )
        {
            byte[] preamble = { 0x35, 0x00, 0x19, 0x00, 0x18, 0 };
            EMSMessage acxNotesMessage = new EMSMessage.Factory( MessageType.MESSAGE_TYPE_ELEMENT ).withPayload(
                preamble ).withRunningAppId().build();
            mMainActivity.sendMessage( acxNotesMessage, this );
            // The id is stored after sending, unlike the general path; a reply that arrives before
            // this line does not match the new id.
            mNotesAppId2 = acxNotesMessage.getAppId();
        }
    }

    @Override
    public void saveValue()
    {
        String text = getText().toString();
        /*
         * EMS notes
         */
        if ( mUseGeneralNotes )
        {
            EMSMessage message = new EMSMessage.Factory( MessageType.MESSAGE_TYPE_GENERAL ).withCommand(
                GeneralMessage.EMS_NOTES ).withRunningAppId().withPayload(
                PascalString.generatePascalString( text ) ).build();
            mWriteMessage = message.getAppId();
            mMainActivity.sendMessage( message, this );
        }
        /*
         * ACX notes: Write always the whole note
         */
        else if ( mUseAcxNotes )
        {
            // The last byte gives the note length; it is always 100 because the whole fixed-size
            // field is written every time.
            byte[] command = { 0x35, 0x00, 0x19, 0x00, 0x18, 100 };
            // The encoding uses the element charset, the same one that reads decode with.
            byte[] bytes = getText().toString().getBytes( ElementCharacterSet.getElementCharset() );
            // Bytes past the note stay zero, so a shorter note overwrites all of the old text.
            byte[] message = new byte[command.length + 100];
            System.arraycopy( command, 0, message, 0, command.length );
            // Only the first 100 bytes are copied; a note encoding to more bytes, such as
            // multi-byte characters, is cut off silently.
            System.arraycopy( bytes, 0, message, command.length,
                Math.min( bytes.length, message.length - command.length ) );
            EMSMessage acxNotesWriteMsg = new EMSMessage.Factory( MessageType.MESSAGE_TYPE_ELEMENT ).withPayload(
                message ).withRunningAppId().build();
            mWriteMessage = acxNotesWriteMsg.getAppId();
            mMainActivity.sendMessage( acxNotesWriteMsg, this );
        }
    }

    @Override
    public void setSaveValueChangedListener( SaveValueChangedListener listener )
    {
        this.saveValueChangedSupport.setListener( listener );
    }

    @Override
    public void onValueChange()
    {
        // A committed edit blocks incoming reads until a write reply or resetChanged clears the
        // flag.
        mValueChanged = true;
        mValueChanging = false;
    }

    @Override
    public void setValueChanging( boolean state )
    {
        mValueChanging = state;
    }

    @Override
    public void resetChanged()
    {
        mValueChanged = false;
        mValueChanging = false;
    }
}
