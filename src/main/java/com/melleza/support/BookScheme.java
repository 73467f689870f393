/*
 * Handles a VIEW intent for a philoid link by reading its q, type, class_id and ref query
 * parameters, decoding q into a web address, and forwarding it. Links whose host is one of the
 * three listed sites and whose last path segment holds 7 to 11 characters go to ChapLink with a
 * 7-character pdf_link and dataType "cID". Other bookreader links either open through UrlOpener or
 * go to ChapLink with dataType "bID". Anything else shows a toast, and the final finish call
 * closes the activity in every case.
 */
package com.melleza.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melleza.MainActivity;
import com.melleza.activity.ChapLink;

import app.ads.UrlOpener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BookScheme extends Activity {

    // Position in the alphabet of the first lowercase letter of a fixed table; the key itself is not used
    private int letterIndex(String key) {
        // The first character, 'a' (97), already lies in the 97 to 122 range, so the loop stops at
        // once with index 97 - 96 = 1, and every call returns 1.
        String abc = "abcdef";
        char[] alphabet = abc.toCharArray();
        int index = 0;
        for (char c : alphabet) {
            if (c <= 122 & c >= 97) {
                index = c - 96;
                break;
            }
        }
        return index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent as the "from" extra on every ChapLink intent built below.
        String from = "deepSearch";
        Intent intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            Intent chapIntent = new Intent();
            chapIntent.putExtra("from", from);
            chapIntent.setClass(this, ChapLink.class);
            // Only the philoid scheme with a q parameter is handled; type, class_id and ref fall
            // back to "1", "0" and "0" when absent.
            if ("philoid".equals(data.getScheme()) && data.getQueryParameter("q") != null) {
                String q = data.getQueryParameter("q");
                String type = "1";
                if(data.getQueryParameter("type")!= null){
                    type = data.getQueryParameter("type");
                }
                String class_id = "0";
                if(data.getQueryParameter("class_id")!= null){
                    class_id = data.getQueryParameter("class_id");
                }
                String ref = "0";
                if(data.getQueryParameter("ref")!= null){
                    ref = data.getQueryParameter("ref");
                }

                try {
                    // Uri.getQueryParameter has already percent-decoded q once, and this is a
                    // second pass. Every Java platform must support UTF-8, so the catch is not
                    // expected to run.
                    q = URLDecoder.decode(q, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(MainActivity.debugMode){
                    Log.e("web_link",q);
                }
                // The 7 to 11 character bound lets the substring below take 7 characters without
                // failing. For example, a last segment "abcd101.pdf" (11 characters) gives
                // pdf_link "abcd101", while "abcd1010.pdf" (12) falls through to the next branch.
                if(("ncert.nic.in".equals(Uri.parse(q).getHost())
                        || "www.ncert.nic.in".equals(Uri.parse(q).getHost())
                        || "www.bookreader.example".equals(Uri.parse(q).getHost()))
                        && Uri.parse(q).getLastPathSegment() != null
                        && Uri.parse(q).getLastPathSegment().length() >=7 && Uri.parse(q).getLastPathSegment().length() <=11){
                    String pdf_link = Uri.parse(q).getLastPathSegment().substring(0,7);
                    if("www.bookreader.example".equals(Uri.parse(q).getHost())){
                        String bookId = Uri.parse("https://" +  Uri.parse(q).getHost() + Uri.parse(q).getPath().replace("/"+ Uri.parse(q).getLastPathSegment(),"")).getLastPathSegment();
                        if(MainActivity.debugMode){
                            Log.e("bookId",bookId);
                        }
                        if(bookId != null && bookId.matches("\\d+")){
                            int bid = 0;
                            try {
                                // A string of digits can still be too long for an int; it throws
                                // here, bid stays 0, and type is left unchanged.
                                bid = Integer.parseInt(bookId);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Book ids of 350 and above set type to "0", overriding any type given
                            // in the link.
                            if(bid >= 350){
                                type = "0";
                            }
                        }
                    }
                    String type_id = type;
                    // The class_id passed on is this letter index, not the class_id query
                    // parameter, which this branch reads but does not forward.
                    String letterClassId = "" + letterIndex(q.substring(0, 1));
                    // A ref of "deepSearch" starts ChapLink with FLAG_ACTIVITY_NEW_TASK; any other
                    // ref goes through the else branch.
                    if ("deepSearch".equals(ref)){
                        chapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else{
                        chapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        chapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        chapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    chapIntent.putExtra("web_link", q);
                    chapIntent.putExtra("pdf_link", pdf_link);
                    chapIntent.putExtra("type", type_id);
                    chapIntent.putExtra("class_id", letterClassId);
                    chapIntent.putExtra("ref", ref);
                    chapIntent.putExtra("dataType", "cID");
                    startActivity(chapIntent);
                    finish();
                } else  if("www.bookreader.example".equals(Uri.parse(q).getHost())){
                    String path = Uri.parse(q).getPath();
                    if(MainActivity.debugMode) {
                        Toast.makeText(BookScheme.this, Uri.parse(q).getLastPathSegment() +"||"+path, Toast.LENGTH_SHORT).show();
                    }
                    // Drops a leading "/epub/ncert/" and then every slash. The result matches the
                    // last segment only when one segment remains: "/epub/ncert/ch" gives "ch" on
                    // both sides and opens in UrlOpener, while "/books/412/x" gives "books412x"
                    // against "x" and goes to ChapLink.
                    String pagePathSegment = path.replace("/epub/ncert/","").replace("/","");
                    String qpathSegment = Uri.parse(q).getLastPathSegment();
                    if (qpathSegment == null) qpathSegment = ""; // no path: the site itself, a page
                    if(pagePathSegment.equals(qpathSegment)){
                        // The page opens with intent=1 and ref=deepLink appended as a query
                        // string.
                        UrlOpener.openUrl(this,q + "?intent=1&ref=deepLink", true);
                    } else {
                        // Here the whole last segment is passed as pdf_link, with type "1" and
                        // class_id "0" unless the link gives them.
                        String pdf_link = Uri.parse(q).getLastPathSegment();
                        chapIntent.putExtra("web_link", q);
                        chapIntent.putExtra("pdf_link", pdf_link);
                        chapIntent.putExtra("type", type);
                        chapIntent.putExtra("class_id", class_id);
                        chapIntent.putExtra("ref", ref);
                        chapIntent.putExtra("dataType", "bID");
                        startActivity(chapIntent);
                        finish();
                    }
                    finish();
                } else {
                    // The decoded q has a host that neither branch above accepts.
                    Toast.makeText(this, "Invalid Link..#2", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                // Wrong scheme or no q parameter; the finish call after the outer if still closes
                // the activity.
                Toast.makeText(this, "Invalid Link..#1", Toast.LENGTH_LONG).show();
            }
        }

        finish();
    }
}
