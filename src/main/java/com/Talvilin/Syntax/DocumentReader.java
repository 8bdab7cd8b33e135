package com.Talvilin.Syntax;

import java.io.Reader;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;

/**
 * A reader to access a Document, as required by the Syntax package.
 *
 */
class DocumentReader extends Reader {
    /**
     * Keeps the read position aligned after an edit of length characters at offset: a positive
     * length is an insertion and a negative length a removal. Edits at or after the position leave
     * it unchanged.
     */
    public void update(int offset, int length){
        if(offset < position){
            // This only holds for a removal whose span contains the position. That position
            // collapses to offset, e.g. offset 5, length -3 and position 6 gives 5. Otherwise the
            // position shifts by length: position 10 becomes 7, and an insertion of 2 at 5 moves
            // position 8 to 10.
            if(position < offset-length){
                position = offset;
            }
            else{
                position += length;
            }
        }
    }

    private AbstractDocument document;

    /**
     * -1 means no mark is set.
     */
    private long mark = -1;

    /**
     * Kept as a long to satisfy Reader.skip, but cast to int for every Document access.
     */
    private long position = 0;

    /**
     * Creates a reader with the given Document for its content.
     *
     * @param document  the Document to read from
     */
    public DocumentReader(AbstractDocument document){
        this.document = document;
    }

    /**
     * Closes the stream.
     */
    public void close() {
        /*does nothing*/
    }

    /**
     * Marks the current position in a stream.
     *
     * @param readAheadLimit  the maximum number of characters to read before resetting
     */
    public void mark(int readAheadLimit) {
        // readAheadLimit is ignored; the mark stays valid however far reading goes.
        mark = position;
    }

    /**
     * true if a reader implements the mark() and reset() methods, 
     * false otherwise.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Reads a single character.
     *
     * @return int the character read, or -1 if the end of the stream has been reached
     */
    public int read(){
        int c = -1;
        if(position < document.getLength()){
            try{    
                // On a BadLocationException the position does not advance and -1 is returned, as
                // at the end of the document.
                c = (document.getText((int)position,1).charAt(0));
                position++;
            }
            catch(BadLocationException e){
                /* does nothing */
            }
        }
        return c;
    }

    /**
     * Reads characters into an array.
     *
     * @param cbuf  destination buffer
     * @return int number of characters read, or -1 if the end of 
     * the stream has been reached
     */  
    public int read(char[] cbuf){
        return read(cbuf, 0, cbuf.length);
    }

    /**
     * Reads characters into a portion of an array.
     *
     * @param cbuf  Destination buffer
     * @param off  Offset at which to start storing characters
     * @param len  Maximum number of characters to read
     * @return int The number of characters read, or -1 if the end 
     * of the stream has been reached
     */
    public int read(char[] cbuf, int off, int len){
        int c = -1;

        // Returns -1 only when the position is already at the document's end. A len of 0 returns
        // 0.
        if(position < document.getLength()){  
            // len is clamped first to the characters left in the document, then to the room left
            // in cbuf after off.
            if(position + len >= document.getLength()){
                len = document.getLength() - (int)position;
            }

            if(off + len >= cbuf.length){
                len = cbuf.length - off;
            }

            try{  
                String string = document.getText((int)position,len);
                position+=len;

                for(int i =0; i<len; i++){
                    cbuf[off+i] = string.charAt(i);
                }
                c = len;
            }
            catch(BadLocationException e){
                /* does nothing */
            }
        }
        return c;
    }

    /**
     * If the next read() is guaranteed not to block for input, returns true
     */ 
    public boolean ready(){
        return true;
    }

    /**
     * Resets the stream.
     */
    public void reset(){
        // With no mark, reset rewinds to the start. The mark is cleared afterwards, so a second
        // reset also goes to 0.
        if(mark == -1){
            position = 0;
        }
        else{
            position = mark;
        }
        mark = -1;
    }

    /**
     * Returns the number of characters actually skipped, which is less than n when the end is
     * reached first.
     */
    public long skip(long n){
        if (position + n <= document.getLength()){
            position += n;
            return n;
        }
        else{
            long oldPosition = position;
            position = document.getLength();
            return (document.getLength() - oldPosition);
        }
    }

    public void seek(long pos){
        // Positions past the end are clamped to the document's length.
        if (pos <= document.getLength()){
            position = pos;
        }
        else{
            position = document.getLength();
        }
    }
  
}
