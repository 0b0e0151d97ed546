package unnamed;

/**
 * Generates a repeatable byte stream from a short text key by feeding SHA-1
 * counter blocks.
 */
public final class KeyedByteExpander{
    private final Sha1Digest digest;
    private final byte[] seed;

    public KeyedByteExpander(final String keyText){
        this.digest=new Sha1Digest();
        this.seed=keyText.getBytes();
        reset();
    }

    private void reset(){
        this.digest.flush();
        this.digest.writeBytes(this.seed,0,this.seed.length);
    }

    /**
     * Updates the internal digest state.
     */
    public final void update(final byte[] input){update(input,0,input.length);}

    /**
     * Updates the internal digest state.
     */
    public final void update(final byte[] input,final int offset,final int length){this.digest.writeBytes(input,offset,length);}

    /**
     * Produces a byte stream of the requested length, then resets to the seed.
     */
    public final byte[] generate(final int length){
        final byte[] result=new byte[length];
        final byte[] temp=new byte[20];
        int counter=0;
        int offset=0;
        int remaining=length;
        while(remaining>0){
            // Each block is SHA-1 over the current state plus a big-endian 4-byte counter. The
            // copy leaves that state unchanged for the next block.
            final Sha1Digest copy=new Sha1Digest(this.digest);
            copy.writeByte((byte)(counter>>>24));
            copy.writeByte((byte)(counter>>>16));
            copy.writeByte((byte)(counter>>>8));
            copy.writeByte((byte)(counter>>>0));
            copy.readBytes(temp,0);
            // The last block is truncated: length 45 uses counters 0, 1 and 2 and copies 20, 20
            // and 5 bytes.
            System.arraycopy(temp,0,result,offset,remaining<20?remaining:20);
            counter++;
            offset+=20;
            remaining-=20;
        }
        // Updates are discarded afterwards, so calling with the same updates again repeats the
        // same bytes.
        reset();
        return result;
    }
}
