package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Message table loaded from a .properties resource read as ISO-8859-1.
 *
 * Locale-specific resources are tried before the base resource.
 */
public final class Messages{
    private final Hashtable table;

    /**
     * Loads locale-sensitive messages from classpath resources.
     */
    public static final Messages load(final String baseName,final String locale)throws IOException{
        InputStream input=null;
        // Resources are looked up through Runtime's class, so a name without a leading slash
        // resolves relative to that class's package.
        final Class messageClass=Runtime.getRuntime().getClass();
        String usedLocale=locale;

        // Lookup order for baseName "/m.properties" and locale "en-US": "/m_en_US.properties",
        // then "/m_en.properties", then "/m.properties".
        if(usedLocale!=null&&usedLocale.length()>=2){
            // When a locale is given, baseName must contain a dot; otherwise the substring calls
            // throw.
            final int suffixStart=baseName.lastIndexOf('.');

            final String prefix=baseName.substring(0,suffixStart);
            final String suffix=baseName.substring(suffixStart);
            usedLocale=usedLocale.replace('-','_');
            input=messageClass.getResourceAsStream(new StringBuffer().append(prefix).append("_").append(usedLocale).append(suffix).toString());
            if(input==null){
                usedLocale=usedLocale.substring(0,2);
                input=messageClass.getResourceAsStream(new StringBuffer().append(prefix).append("_").append(usedLocale).append(suffix).toString());
            }
        }

        if(input==null){
            // A null locale in the log line marks that the base resource was used.
            usedLocale=null;
            input=messageClass.getResourceAsStream(baseName);
        }

        if(input==null)throw new IOException("No messages found");
        System.out.println(new StringBuffer().append("Loaded messages for locale ").append(usedLocale).toString());
        try{
            return new Messages(parse(input));
        }finally{
            input.close();
        }
    }

    private Messages(final Hashtable table){
        this.table=table;
    }

    /**
     * Returns one translated message by identifier.
     */
    public final String get(final String key){
        return format(key,(Object[])null);
    }

    /**
     * Formats messages whose values may contain positional {index} arguments.
     */
    public final String format(final String key,final Object[] params){
        final StringBuffer source=new StringBuffer();
        final String message;
        // A missing key gives "???" rather than null, so callers can always display the result.
        if((message=(String)this.table.get(key))==null)return "???";

        // Only outermost braces form placeholders. With params {"3","9"}, "{0} of {1}" gives "3 of
        // 9". A nested name such as "{{0}}" fails to parse and becomes "???".
        int braceDepth=0;
        int paramStart=-1;
        int textStart=0;
        int messageLength=message.length();
        for(int pos=0;pos<messageLength;pos++){
            if(message.charAt(pos)=='{'&&++braceDepth==1){
                paramStart=pos;
                source.append(message.substring(textStart,pos));
                textStart=pos;
            }
            // A closing brace outside any placeholder is plain text.
            if(message.charAt(pos)=='}'&&braceDepth>0){
                if(braceDepth==1){
                    source.append(formatArg(message.substring(paramStart+1,pos),params));
                    paramStart=-1;
                    textStart=pos+1;
                }
                braceDepth--;
            }
        }
        // An unclosed placeholder takes the rest of the message as its name, so "Hi {0" gives "Hi
        // " followed by argument 0.
        if(braceDepth>0){
            source.append(formatArg(message.substring(paramStart+1),params));
        }else{
            source.append(message.substring(textStart));
        }
        return source.toString();
    }

    /**
     * Parses Java properties syntax into a key/value table.
     */
    private static Hashtable parse(final InputStream stream)throws IOException{
        final Hashtable destination=new Hashtable();
        final InputStreamReader reader=new InputStreamReader(stream,"ISO-8859-1");
        String line;

        while((line=readLine(reader))!=null){
            // Empty lines are skipped here.
            if(line.length()>0){

                // Position of the first non-whitespace character
                int firstCharPos=0;

                // End of line.  Used to avoid calling "line.length()" every iteration.
                int len=line.length();

                // Skip leading whitespace
                char valueChar;
                while(firstCharPos<len&&WHITE_SPACE.indexOf(line.charAt(firstCharPos))!=-1){
                    firstCharPos++;
                }

                // Check if line is completely empty or a comment line
                if(firstCharPos==len||((valueChar=line.charAt(firstCharPos))=='#')||(valueChar=='!')){
                    continue;
                }

                // Keep on getting more lines if the current line ends with backslash.
                String nextLine;
                while(isContinued(line)){
                    // A continuation on the last line joins an empty string instead of failing.
                    if((nextLine=readLine(reader))==null){
                        nextLine="";
                    }

                    // Cut off the trailing backslash
                    String temp=line.substring(0,len-1);

                    // New starting point (skip leading whitespace of extension line)
                    int extensionLoc=0;
                    while((extensionLoc<nextLine.length())&&(WHITE_SPACE.indexOf(nextLine.charAt(extensionLoc))!=-1)){
                        extensionLoc++;
                    }

                    // Cut off leading whitespace
                    nextLine=nextLine.substring(extensionLoc,nextLine.length());

                    // Add remainder of next line to current line
                    line=temp+nextLine;

                    // Reset length for next iteration...
                    len=line.length();
                }
                final String outKey;
                final String outElement;
                int separatorChar;
                int valueStart=firstCharPos;

                // A backslash skips the next character, so escaped separators and spaces stay in
                // the key. "a\=b=c" gives key "a=b" and value "c".
                while(valueStart<len){
                    if((separatorChar=line.charAt(valueStart))=='\\'){
                        valueStart++;
                    }else if((KEY_SEPARATORS+WHITE_SPACE).indexOf(separatorChar)!=-1){
                        break;
                    }
                    valueStart++;
                }

                int elementStart=valueStart;

                while(elementStart<len&&WHITE_SPACE.indexOf(line.charAt(elementStart))!=-1){
                    elementStart++;
                }

                // At most one separator is consumed, with whitespace skipped around it. "k = v"
                // and "k v" both give "v", while "k==v" gives "=v".
                if(elementStart<len&&KEY_SEPARATORS.indexOf(line.charAt(elementStart))!=-1){
                    elementStart++;
                }

                while(elementStart<len&&WHITE_SPACE.indexOf(line.charAt(elementStart))!=-1){
                    elementStart++;
                }

                outKey=line.substring(firstCharPos,valueStart);
                // A line holding only a key maps that key to an empty value.
                outElement=(valueStart<len)?line.substring(elementStart,len):"";

                // A later duplicate key replaces the earlier value.
                destination.put(unescape(outKey),unescape(outElement));
            }
        }

        return destination;
    }

    // Keys are terminated by whitespace or any of the following
    // characters: '=', ':'
    private static final String KEY_SEPARATORS="=:";

    // Whitespace characters skipped around keys and values
    private static final String WHITE_SPACE=" \t\r\n\f";

    // Set when the last line read ended at '\r', so that a '\n' right after it ends no line.
    private static boolean lineEndedAtCR;

    // Method for reading a line.
    // A line is terminated by '\r', '\n' or "\r\n"; null is returned only at the
    // end of input when no characters are pending.
    private static String readLine(InputStreamReader stream)throws IOException{
        char charRead;
        int intRead;
        StringBuffer destination=new StringBuffer("");
        while((intRead=stream.read())!=-1){
            charRead=(char)intRead;
            if(lineEndedAtCR&&charRead=='\n'){
                lineEndedAtCR=false;
                continue;
            }
            lineEndedAtCR=charRead=='\r';
            if((charRead=='\r')||(charRead=='\n')){
                return destination.toString();
            }
            destination.append(charRead);
        }
        if((destination.length()>0)){
            return destination.toString();
        }
        return null;
    }

    // Method that determines if a given line is to be continued on the
    // following line, that is the String ends with an odd number of '\'
    // characters
    private static boolean isContinued(final String line){
        int loc=line.length()-1;
        int numSlash=0;
        while((loc>=0)&&(line.charAt(loc--)=='\\')){
            numSlash++;
        }
        // An even count such as "a\\\\" ends in an escaped backslash, not a continuation.
        return ((numSlash%2)==1);
    }

    // Method which unescapes escape characters in key and elements
    private static String unescape(final String source){
        char nextChar;
        char stringChar;
        int index=0;
        int len=source.length();
        StringBuffer destination=new StringBuffer(len);
        while(index<len){
            stringChar=source.charAt(index++);

            // An escaped character
            if(stringChar=='\\'){

                // Get character
                stringChar=source.charAt(index++);
                if(stringChar=='u'){

                    // Four hexadecimal digits of a UTF-16 character
                    int val=0;
                    for(int i=0;i<4;i++){
                        nextChar=source.charAt(index++);
                        switch(nextChar){
                            case'0':
                            case'1':
                            case'2':
                            case'3':
                            case'4':
                            case'5':
                            case'6':
                            case'7':
                            case'8':
                            case'9':val=(val<<4)+nextChar-'0';break;
                            case'A':
                            case'B':
                            case'C':
                            case'D':
                            case'E':
                            case'F':val=(val<<4)+10+nextChar-'A';break;
                            case'a':
                            case'b':
                            case'c':
                            case'd':
                            case'e':
                            case'f':val=(val<<4)+10+nextChar-'a';break;

                            // Not a hexadecimal digit
                            default:return "???";
                        }
                    }
                    destination.append((char)val);
                }else{
                    if(stringChar=='t'){
                        stringChar='\t';
                    }else if(stringChar=='r'){
                        stringChar='\r';
                    }else if(stringChar=='n'){
                        stringChar='\n';
                    }else if(stringChar=='f'){
                        stringChar='\f';
                    }
                    // Any other escaped character stands for itself: "\:" gives ":" and "\\" gives
                    // a single backslash.
                    destination.append(stringChar);
                }
            }else{
                destination.append(stringChar);
            }
        }
        return destination.toString();
    }

    /**
     * Converts one placeholder name into an object string representation.
     */
    private static String formatArg(final String arg,final Object[] params){
        try{
            final int argIndex=Integer.parseInt(arg);
            // A non-numeric name, an index out of range, null params or a null argument all give
            // "???".
            if(params==null||argIndex<0||argIndex>=params.length||params[argIndex]==null)return "???";
            return params[argIndex].toString();
        }catch(NumberFormatException ex){
            return "???";
        }
    }
}
