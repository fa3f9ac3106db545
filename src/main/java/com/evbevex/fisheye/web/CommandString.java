package com.evbevex.fisheye.web;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.evbevex.fisheye.web.util.WayBackUrlEncoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

public class CommandString {

    private String commandWord;
    private ListMultimap<String,String> commandParams;

    /**
     * create a command string from an url encoded command string of format "commandWord,key=param1,key2=param2"
     * @param cmdStr
     */
    public CommandString(String cmdStr) {

        // Splitting on commas happens before decoding, so a comma produced by decoding stays
        // inside its component. Empty tokens from ",," are skipped by the tokenizer.
        StringTokenizer tok = new StringTokenizer(cmdStr,",",false);
        if (tok.hasMoreTokens()) {

            // we expect the command word at the start of the string
            String str = WayBackUrlEncoder.commandUrlDecode(tok.nextToken());
            // The first component becomes the command word only if it has no '='; "a=1,b=2" leaves
            // commandWord null and yields two parameters.
            parseCommandComponent(str,true);

            // look for a series of "key=value" components which are the command parameters
            while (tok.hasMoreTokens()) {
                str = WayBackUrlEncoder.commandUrlDecode(tok.nextToken());
                parseCommandComponent(str,false);
            }

        }
    }

    /**
     *
     * @param commandWord  command word, e.g. "detail", or null for an empty command
     * @param commandParams command paramaters or null to set no paramaters
     */
    public CommandString(String commandWord, ListMultimap<String,String> commandParams) {
        this.commandWord = commandWord;
        this.commandParams = commandParams;
    }

    public String getCommandWord() {
        return commandWord;
    }

    public void setCommandWord(String commandWord) {
        this.commandWord = commandWord;
    }

    /**
     * Returns null both when the key is absent and when no parameter was ever parsed or supplied.
     */
    public String getCommandParam(String key) {
        if (commandParams==null) {
            return null;
        }
        return commandParams.containsKey(key) ? commandParams.get(key).get(0) : null;
    }

    /**
     *
     * @param key  the key to look up
     * @return A list of *all* the params for the given key. The list may be empty if there are no mappings for the key
     */
    public List<String> getCommandParams(String key) {
        // Returns null, not an empty list, when there is no parameter map at all.
        if (commandParams==null) {
            return null;
        }
        return commandParams.get(key);
    }

    /**
     * Values are written raw here, unlike toUrlString. The comma after the word is added only when
     * a word exists.
     */
    public String toString() {

        StringBuffer buf = new StringBuffer();
        if (commandWord!=null) {
            buf.append(commandWord);
        }
        if (commandParams!=null && commandParams.size()>0) {
            if (commandWord!=null) {
                buf.append(",");
            }
            String sep = "";
            // Output follows the map's key order, and a key with several values is written once
            // per value, e.g. "k=1,k=2".
            for (String key : commandParams.keySet()) {
                List<String> vals = commandParams.get(key);
                for (String val : vals) {
                    buf.append(sep).append(key).append("=").append(val);
                    sep=",";
                }
            }
        }
        return buf.toString();        
    }

    /**
     * build the command string in a form usable in urls
     * @return  the reassembled command string, e.g. "moveTo,/foo/bar.c,startline=1,endline=20"
     */
    public String toUrlString() {
        StringBuffer buf = new StringBuffer();
        if (commandWord!=null) {
            buf.append(WayBackUrlEncoder.commandUrlEncode(commandWord));
        }
        if (commandParams!=null && commandParams.size()>0) {
            if (commandWord!=null) {
                buf.append(",");
            }
            String sep = "";
            for (String key : commandParams.keySet()) {
                List<String> vals = commandParams.get(key);
                for (String val : vals) {
                    // Keys, values and the command word are all encoded.
                    buf.append(sep).append(WayBackUrlEncoder.commandUrlEncode(key)).append("=").append(WayBackUrlEncoder.commandUrlEncode(val));
                    sep=",";
                }
            }
        }
        return buf.toString();
    }

    private void parseCommandComponent(String str, boolean isFirst) {

        // A component that decodes to an empty string is ignored.
        if (str.length()==0) {
            return;
        }

        // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
        int i = str.indexOf('=');
        if (i!=-1) {
            String key = str.substring(0,i);
            String value = str.substring(i+1,str.length());
            addCommandParam(key,value);
        }
        else if (isFirst) {
            commandWord = str;
        }
        else {
            // A bare component after the first is stored with itself as both key and value.
            addCommandParam(str,str);
        }
    }

    private void addCommandParam(String key, String value) {
        // The map is created lazily, so commandParams stays null until a parameter is added.
        if (commandParams==null) {
            commandParams = LinkedListMultimap.create(); // to preserve the order of the keys
        }
        commandParams.put(key,value);
    }
}
