/*
 * Shows a toast for an XsiException, choosing the message by the exception's runtime type. The
 * instanceof checks run in order and the first match wins, and a null or unmatched exception gets
 * the generic error string. A request error builds a longer text from the ErrorInfo it carries: a
 * local or server message followed by the error code.
 */
package com.welmelin.android.common.helpers;

import android.content.Context;

import com.belrito.android.logging.Toaster;
import com.belrito.android.xsilibrary.core.ErrorInfo;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import nz.co.spark.cloudphone.android.R;

public final class XsiErrors {
	
	public static void showXsiError(Context ctx,  XsiException exception){
		if(exception instanceof MissingCredentialsException){
			Toaster.show(ctx, ctx.getString(R.string.missing_xsi_settings));
		}else if( exception instanceof NetworkProblemException ){
			Toaster.show(ctx, ctx.getString( R.string.networkerror ) );
		} else if( exception instanceof XsiRequestException ) {
			// The message starts with the generic error string, and the specific or server text is
			// appended straight after it with no separator added here.
			StringBuilder mesg = new StringBuilder().append( ctx.getString( R.string.error ) );
			int errCode;
			StringBuffer errorMesg = new StringBuffer();
			XsiRequestException requestExcept = (XsiRequestException)exception;
			
			ErrorInfo error = requestExcept.getErrorInfo();
			errCode = error.getCode();
			// Handle specific error codes that does not need generated error messages from server.
			// Otherwise the error message will be used as is.
			switch( errCode ) {
			// Each code listed here replaces the server's text with a local string resource named
			// after the code.
			case 4807:
				{
					errorMesg.append( ctx.getString( R.string.bw_error_4807 ) );
				}
				break;
			case 111020:
				{
				   errorMesg.append( ctx.getString( R.string.bw_error_111020 ) );
				}
				break;
			case 111021:
				{
					errorMesg.append( ctx.getString( R.string.bw_error_111021 ) );
				}
				break;
			case 111022:
				{
					errorMesg.append( ctx.getString( R.string.bw_error_111022 ) );
				}
				break;
			case 111023:
				{
					errorMesg.append( ctx.getString( R.string.bw_error_111023 ) );
				}
				break;
			case 111024:
				{
					errorMesg.append( ctx.getString( R.string.bw_error_111024 ) );
				}
				break;
			case 111025:
				{
					errorMesg.append( ctx.getString( R.string.bw_error_111025 ) );
				}
				break;
            case 5700:
                {
                    errorMesg.append( ctx.getString( R.string.bw_error_5700 ) );
                }
                break;
            case 1116:
                {
                    errorMesg.append( ctx.getString( R.string.bw_error_1116 ) );
                }
                break;
            case 1113:
                {
                    errorMesg.append( ctx.getString( R.string.bw_error_1113 ) );
                }
                break;
            case 6004:
                {
                    errorMesg.append( ctx.getString( R.string.bw_error_6004 ) );
                }
                break;
			default:
				{
					// Any other code uses the server message as is; StringBuffer.append writes
					// "null" if that message is null.
					errorMesg.append( error.getMessage() );
				}
				break;
            }

			// Every request error ends with a line built from the error_code format. For code
			// 5700, for example, the toast reads the generic error string, the bw_error_5700 text,
			// a newline and error_code formatted with 5700.
			errorMesg.append( "\n" ).append( ctx.getString( R.string.error_code, errCode ) );
			mesg.append( errorMesg.toString() );
				
			Toaster.show( ctx, mesg.toString() );
		} else if( exception instanceof UnauthorizedXsiException ) {	
			Toaster.show( ctx, ctx.getString( R.string.unauthorized_please_check_your_credentials ) );
		} else if( exception instanceof MissingNumberException ) {	
			Toaster.show( ctx, ctx.getString( R.string.nophonenumber ) );
		} else {	
			Toaster.show( ctx, ctx.getString( R.string.error ) );	
		}
	}

}
