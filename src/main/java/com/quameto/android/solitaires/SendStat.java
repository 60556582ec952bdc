/*
 * Sends one solitaire game result as a form POST on a background thread, then parses the JSON
 * reply into public string fields that the caller reads once the listener fires. send packs its
 * arguments into a ParamPairs. If a saved win record exists on disk, that record is sent first and
 * the new one is chained after it. A win is written to a private file before sending and deleted
 * only after a win send succeeds, so a failed win upload is sent again on a later send call.
 * mOnReadyListener is called without a null check, so setOnReadyListener must be called before
 * send.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adwhirl.util.DeviceInfoUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendStat
{
    /**
     * Holds the last parsed response body; it is replaced on each successful parse.
     */
    private JSONObject jObject;

    /**
     * These three record the vegas, deal-by and preset values of the last pairs that
     * connectAndSend built a request from.
     */
    String _vegas = "";
    String _dealBy = "";
    String _preset = "";

    final String TAG = "SendStat";

    /**
     * The device id and code version are read from these fields at send time rather than from
     * ParamPairs, so a delayed record goes out with the current values, not those from when it was
     * saved.
     */
    String _deviceIDString = "";
    String adwhirlId = "";
    String _code_version = "";

    public interface OnReadyListener
    {
        /**
         * failed is true for a non-200 reply, an empty body, a non-JSON content type or any caught
         * exception; winStage is the _stage of the pairs whose send ended the run.
         */
        void onReady(boolean failed, String winStage);
    }

    protected OnReadyListener mOnReadyListener;
    /**
     * These five start at "-1" and are only overwritten when the reply has the key, so they keep a
     * previous response's values when a later reply omits them.
     */
    public String minMoves = "-1";
    public String solved = "-1";
    public String attempts = "-1";
    
    public String solution = "-1";
    public String bestuxdate = "-1";

    /**
     * Unlike the fields above, the ratings, game string and ranks are reset to a default whenever
     * a parsed reply lacks the key.
     */
    public String puzzle_rating;

    public String puzzle_rating_inc;

    public String player_rating;

    public String player_rating_inc;

    public String loseGameString;
    public String rank;
    public String relativeRank;
    
    public boolean inProgress;
    Context context;

    public SendStat(Context ctx)
    {
        // The ad id is read once, from the application config, at construction.
        CardAppConfig adConfig = CardGameApplication.getAppConfig();
        adwhirlId = adConfig.getAdwhirlID();
        
        context = ctx;
    }
    
    public String connectionError = "";

    public void send(
            String ua,
            String prefix,
            String playerId,
            String playerAlias,
            long evoPreset,
            String stage,
            boolean vegas,
            int dealBy,
            int moves,
            boolean store,
            ByteBuffer solutionArray
    )
    {
        // This is cleared only by the worker thread, after the whole chain of sends has finished.
        inProgress = true;
        ParamPairs pairs = new ParamPairs();

        _code_version = getVersion();
        
        _deviceIDString = null;
        // An empty or null id is replaced by "-" so the "id" form field is never blank.
        _deviceIDString = DeviceInfoUtils.getDeviceId(context);
        if ( _deviceIDString==null || _deviceIDString.equals("") )
        {
            _deviceIDString = "-";
        }

       // A null id or alias leaves whatever default ParamPairs holds for that field.
       if ( playerId != null )
       {
           pairs._playerID = playerId;
       }

        if ( playerAlias != null )
        {
            pairs._playerAlias = playerAlias;
        }
       
        pairs._prefix = prefix;

        pairs._stage = stage;
        pairs._dealBy = String.valueOf(dealBy);
        // Booleans travel as "1" or "0", and ints and longs as their decimal strings.
        pairs._vegas = vegas ? "1" : "0";

        pairs._moves = String.valueOf(moves);

        pairs._solution = encodeSolution(solutionArray);

        pairs._preset = String.valueOf(evoPreset);

        pairs._ua = ua;

        pairs._store = store?"1":"0";


        // The exists check avoids opening a missing file. loadWinStat also returns null on any
        // read or class error, and that case falls through to the normal path below.
        ParamPairs delayedPairs = context.getFileStreamPath(DELAYED_STAT_FILE_NAME).exists() ? loadWinStat() : null;
        if (delayedPairs != null) // delayed stat exist
        {
            // The new pairs are not written to disk here. connectAndSend saves them, if they are a
            // win, and sends them only after the delayed record has gone through successfully.
            tryToSend(delayedPairs, pairs);
        } else
        {
            // The win is saved before the network call so it survives a failed send or a process
            // death.
            if ( stage.equals("win") )
            {
                saveWinStat(pairs);
            }
            tryToSend(pairs,null);
        }
    }

    private void tryToSend(final ParamPairs pairs, final ParamPairs newPairs)
    {

        // A null argument is only logged: no thread starts and the listener is not called.
        if(pairs == null)
        {
            SolitaireLog.e(TAG, "tryToSend: pairs param passed as null");
        }
        else
        {
            try
            {
                // The HTTP work runs off the calling thread; the listener is therefore invoked on
                // this worker thread.
                new Thread()
                {
                    public void run()
                    {
                        connectAndSend(pairs, newPairs);
                        inProgress = false;
                    }
                }.start();
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }
        }
        
    }

    final String DELAYED_STAT_FILE_NAME = "DelayedWinStat.stat";

    private void saveWinStat(ParamPairs pairs)
    {

        FileOutputStream fos = null;
        try
        {
            // MODE_PRIVATE truncates the file, so at most one delayed record is kept and a newer
            // win replaces an older one.
            fos = context.openFileOutput(DELAYED_STAT_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            // Java serialization is used, so ParamPairs must be Serializable for the write to
            // succeed.
            out.writeObject(pairs);
            out.close();
            fos.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            } catch (IOException ignored)
            {
            }
        }

    }

    /**
     * Returns null when the file cannot be read or deserialized.
     */
    private ParamPairs loadWinStat()
    {
        ParamPairs res = null;
        try
        {
            FileInputStream fis = context.openFileInput(DELAYED_STAT_FILE_NAME);
            ObjectInputStream in = new ObjectInputStream(fis);
            res = (ParamPairs) in.readObject();
            in.close();
            fis.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return res;
    }

    private String encodeSolution(ByteBuffer solutionArray)
    {
        String res = "";
        try
        {
            // A null buffer gives "", which connectAndSend treats as no solution. Otherwise the
            // whole backing array is encoded, regardless of the buffer's position and limit.
            if ( solutionArray != null )
            {
                // 18: Base64 encoding option flags
                res = Base64.encodeBytes(solutionArray.array(), 18);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return res;
    }

    private void connectAndSend(ParamPairs pairs, ParamPairs newPairs)
    {
       inProgress = true;

        final String URL = "http://game.stats.example/stat";



        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // _solution must be non-null here, because this check runs outside the try block.
        if ( !pairs._solution.isEmpty() )
        {
            nameValuePairs.add(new BasicNameValuePair("solution", pairs._solution));
        }


        nameValuePairs.add(new BasicNameValuePair("game", pairs._prefix));
        nameValuePairs.add(new BasicNameValuePair("code_version", _code_version));
        nameValuePairs.add(new BasicNameValuePair("stage", pairs._stage));
        nameValuePairs.add(new BasicNameValuePair("version", pairs._protocolVersion));

        nameValuePairs.add(new BasicNameValuePair("id", _deviceIDString));


        // The player id and alias are sent only when longer than two characters; for example "ab"
        // is omitted and "abc" is sent.
        if (pairs._playerID.length()>2)
        {
            nameValuePairs.add(new BasicNameValuePair("playerid", pairs._playerID));
        }

        if (pairs._playerAlias.length()>2)
        {
            nameValuePairs.add(new BasicNameValuePair("playeralias", pairs._playerAlias));
        }
        nameValuePairs.add(new BasicNameValuePair("vegas", pairs._vegas));

        // A move count of "0" is left out of the request entirely.
        if (!pairs._moves.equals("0"))
        {
            nameValuePairs.add(new BasicNameValuePair("moves", pairs._moves));
        }

        nameValuePairs.add(new BasicNameValuePair("dealby", pairs._dealBy));
        nameValuePairs.add(new BasicNameValuePair("preset", pairs._preset));

        nameValuePairs.add(new BasicNameValuePair("store", pairs._store));

        _dealBy = pairs._dealBy;
        _preset = pairs._preset;
        _vegas = pairs._vegas;

        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            // The message is cleared per attempt, so it reflects only this send. The check after
            // the try block relies on it being empty.
            connectionError = "";

            HttpPost httppost = new HttpPost(URL);
            HttpResponse response;
            HttpEntity entity;


            // Add your data
            httppost.setHeader("User-Agent", pairs._ua);
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            response = httpclient.execute(httppost);
            entity = response.getEntity();
            // The status code and entity are checked before parsing; neither case sets
            // connectionError, so the caller sees a failure with an empty message.
            int httpResponseCode = response.getStatusLine().getStatusCode();

            //200 code means success
            if ( entity == null || httpResponseCode!=HttpStatus.SC_OK )
            {
                mOnReadyListener.onReady(true, pairs._stage);
                return;
            }

            Header contentType = entity.getContentType();

            // Only the media type before any parameters is compared; for example
            // "application/json; charset=utf-8" splits to "application/json" and passes. A missing
            // header throws here and is caught below.
            if (!contentType.getValue().split(";")[0].trim().equals("application/json"))
            {
                mOnReadyListener.onReady(true, pairs._stage);
                return;
            }

            InputStream is = entity.getContent();

            // convert response to string
            String result = CardGameActivity.convertStreamToString(is);

            // Malformed JSON throws here and goes to the generic catch, so none of the fields
            // below are touched.
            jObject = new JSONObject(result);

            if (jObject.has("min-moves"))
            {
                minMoves = jObject.getString("min-moves");
            }

            if (jObject.has("solved"))
            {
                solved = jObject.getString("solved");
            }

            if (jObject.has("attempted"))
            {
                attempts = jObject.getString("attempted");
            }
            
            if (jObject.has("solution"))
            {
                solution = jObject.getString("solution");
            }
            
            if (jObject.has("bestuxdate"))
            {
                bestuxdate = jObject.getString("bestuxdate");
            }

            if (jObject.has("puzzle_rating"))
            {
                puzzle_rating = jObject.getString("puzzle_rating");
            } else
            {
                puzzle_rating = "-1";
            }

            if (jObject.has("puzzle_rating_inc"))
            {
                puzzle_rating_inc = jObject.getString("puzzle_rating_inc");
            } else
            {
                puzzle_rating_inc = "0";
            }

            if (jObject.has("player_rating"))
            {
                player_rating = jObject.getString("player_rating");
            } else
            {
                player_rating = "-1";
            }

            if (jObject.has("player_rating_inc"))
            {
                player_rating_inc = jObject.getString("player_rating_inc");
            } else
            {
                player_rating_inc = "0";
            }

            if (jObject.has("game"))
            {
                loseGameString = jObject.getString("game");
            } else
            {
                loseGameString = "";
            }

            if (jObject.has("rank"))
            {
                rank = jObject.getString("rank");
            } else
            {
                rank = "";
            }

            if (jObject.has("relative-rank"))
            {
                relativeRank = jObject.getString("relative-rank");
            } else
            {
                relativeRank = "";
            }

            is.close();

        } catch (UnknownHostException e)
        {
            // An unresolvable host gets its own message without the exception text; its catch must
            // come before the generic Exception catch.
            connectionError = context.getString(R.string.httpConnError);
            mOnReadyListener.onReady(true, pairs._stage);
            return;
        } catch (Exception e)
        {
            connectionError = context.getString(R.string.httpError) + e.getLocalizedMessage();
            mOnReadyListener.onReady(true, pairs._stage);
            return;
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError is an Error, so the Exception catch above does not take it.
            connectionError = context.getString(R.string.httpLowMemError) + e.toString();
            mOnReadyListener.onReady(true, pairs._stage);
            return;
        }
        finally
        {
            // This runs on the early returns too, so the client's connections are always released.
            httpclient.getConnectionManager().shutdown();
        }

        // Only a successful win send removes the saved file; a successful non-win send leaves any
        // stored win in place.
        if ( connectionError.isEmpty() && pairs._stage.equals("win"))
        {
            context.deleteFile(DELAYED_STAT_FILE_NAME);
            if(newPairs != null)
            {
                if ( newPairs._stage.equals("win") )
                {
                    // The new win is saved before it is sent, so it stays on disk if this second
                    // send fails.
                    saveWinStat(newPairs);
                }
                // The chained send runs on the same thread with no further pairs, so the chain is
                // at most two sends. The listener then fires for the new pairs only, not for the
                // delayed one.
                connectAndSend(newPairs, null);
                return;
            }
        }

        mOnReadyListener.onReady(false, pairs._stage);
    }


    public void setOnReadyListener(OnReadyListener l)
    {
        mOnReadyListener = l;
    }

    /**
     * Returns the package versionCode as a decimal string, or "0" when the package info cannot be
     * found.
     */
    public String getVersion()
    {
        int versionCode = 0;

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e)
        {
            versionCode = 0;
        }
        return "" + versionCode;
    }

}
