/*
 * Turns a Unix timestamp, in seconds or milliseconds, into a short relative "last seen" phrase
 * measured against the current clock.
 */
package app.ads;

import android.app.Application;
import android.content.Context;

public class LastSeenFormatter extends Application {

    static public String  formatLastSeen(long unix, final Context ctx) {

        // timestamps given in seconds are converted to milliseconds
        if(unix < 1000000000000L) {
            unix = unix * 1000;
        }
        final long now_unix =  System.currentTimeMillis();
        // A future time, or a zero or negative one, reads as "active now".
        if(unix > now_unix || unix <= 0){
            return "active now";
        }
        final long diff = now_unix - unix;
        if(diff < 60*1000){
            return "active sec ago";
        }else if(diff < 2*60*1000){
            return "seen min ago";
        }else if(diff < 60*60*1000){
            // For example, a diff of 150000 ms gives 2, so "seen 2 mins ago".
            final long duration_min = diff/(60*1000);
            return "seen "+duration_min+" mins ago";
        }else if(diff < 2*60*60*1000){
            return "seen an hour ago";
        }else if(diff < 24*60*60*1000){
            // For example, a diff of 7,500,000 ms gives 2 hours.
            final long duration_hrs = diff/(60*60*1000);
            return "seen "+duration_hrs+" hours ago";
        }else if(diff < 48*60*60*1000){
            return "seen yesterday";
        }else{
            // For example, a diff of 200,000,000 ms gives 2 days.
            final long duration_days = diff/(24*60*60*1000);

            return "seen "+duration_days+" days ago";
        }

    }
}
