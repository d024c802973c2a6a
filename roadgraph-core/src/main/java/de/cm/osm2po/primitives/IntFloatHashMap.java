/*
 * Maps int keys to float values by separate chaining kept in parallel arrays. hash stores the slot
 * index of each bucket's chain head, and keys, values and nexts store one entry per slot, with
 * nexts linking to the next slot. New slots are taken at kvSize; slots freed by remove() are
 * marked REMOVEDINDEX and stacked in reuseArray for the next insert, so scans over 0..kvSize must
 * skip marked slots. The bucket array grows only when rehash() is called, for example after
 * isRehashNeeded() reports more entries than buckets. Serialization writes the live entries, and
 * reading rebuilds the map through put().
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/** Integer-Key, Float-Value Hash-Map.
 *  
 *  It avoids autoboxing completely. It supports key removals, reuses internal array
 *  space for appending new values. rehash() is not automatic, needs to be called
 *  explicitly.
 */
public class IntFloatHashMap implements Var<IntFloatHashMap>{

    /**
     * Returned by get() and remove() for absent keys. Because it is NaN it must be tested with
     * Float.isNaN, and a stored NaN can only be told apart from absence with contains().
     */
    public static final float NULLVALUE = Float.NaN;

    /**
     * Ends a chain in nexts and marks an empty bucket in hash.
     */
    private static final int NULLINDEX = -1;
    /**
     * Stored in nexts of a freed slot so that scans skip it.
     */
    private static final int REMOVEDINDEX = -2;

    private int[] keys;
    private float[] values;
    private int[] nexts;
    /**
     * Count of slots used or freed so far; slots at kvSize and above have never been written.
     */
    private int kvSize;
    
    private int[] hash;
    /**
     * Bucket count minus one. The bucket count is a power of two, so key & hashMask picks a bucket
     * in range, also for negative keys.
     */
    private int hashMask;
    
    /**
     * Stack of freed slot indexes, reuseArraySize entries deep.
     */
    private int[] reuseArray;
    private int reuseArraySize = 0;
    
    /**
     * Live entries only, unlike kvSize, which also counts freed slots.
     */
    private int size;

    /**
     * Longest chain length seen by put(); rehash() recomputes it.
     */
    private int collisions;
    /**
     * Number of non-empty buckets.
     */
    private int population;
    
    public IntFloatHashMap(){
        construct(1024);
    }

    public IntFloatHashMap(int capacity){
        construct(capacity);
    }

    /**
     * Bucket count becomes the smallest power of two above capacity, then doubled once more:
     * capacity 1024 ends the loop at 2048 and finishes with 4096 buckets and hashMask 4095. Entry
     * arrays get exactly capacity slots and grow on demand.
     */
    private void construct(int capacity){
        int nBits=0, hashSize=0;
        while (hashSize <= capacity){
            hashSize = 1<<(++nBits);
        }
        nBits++;
        hashSize = 1<<nBits;
        hashMask = hashSize-1;
        hash = new int[hashSize];
        nexts = new int[capacity];
        keys = new int[capacity];
        values = new float[capacity];
        // Starts at a fifth of capacity plus one; remove() doubles it when full.
        reuseArray = new int[(capacity/5)+1];
        clear();
    }
    
    /**
     * Only the bucket heads need resetting, because slots are handed out again from 0 and
     * overwritten.
     */
    public void clear(){
        collisions = 0;
        population = 0;
        size = 0;
        kvSize = 0;
        reuseArraySize = 0;
        Arrays.fill(hash, NULLINDEX);
    }

    public int getSize(){
        return size;
    }
    
    public int getHashSize(){
        return hashMask+1;
    }
    
    public int getMaxCollisions(){
        return collisions;
    }

    public int getHashPopulation(){
        return population;
    }

    /**
     * Takes a freed slot if there is one, else the next fresh slot, doubling the arrays when full;
     * Math.max stops a zero capacity from staying zero. The new slot is linked behind prevIndex
     * when one is given, and the caller sets bucket heads.
     */
    private int addNewKeyValue(int prevIndex, int key, float value){
        int index;
        if (reuseArraySize>0){
            index = reuseArray[--reuseArraySize];
        } else {
            int capacity = values.length;
            if (kvSize == capacity){
                capacity = Math.max(1, capacity * 2);
                nexts = Arrays.copyOf(nexts, capacity);
                keys = Arrays.copyOf(keys, capacity);
                values = Arrays.copyOf(values, capacity);
            }
            index = kvSize++;
        }
        size++;
        keys[index] = key;
        values[index] = value;
        nexts[index] = NULLINDEX;
        if (prevIndex != NULLINDEX){
            nexts[prevIndex] = index;
        }
        return index;
    }

    /**
     * Overwrites the value of an existing key; otherwise appends the new entry at the tail of its
     * chain.
     */
    public void put(int key, float value){
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];

        if (NULLINDEX == kvIndex){
            kvIndex = addNewKeyValue(NULLINDEX, key, value);
            hash[hashIndex] = kvIndex;
            // A bucket turning non-empty raises population.
            population++;
        } else {
            int listCount = 0;
            int foundKey;
            int lastKvIndex = NULLINDEX;
            while (kvIndex != NULLINDEX){
                listCount++;
                foundKey = keys[kvIndex];
                if (foundKey == key) {
                    values[kvIndex] = value;
                    return;
                }
                lastKvIndex = kvIndex;
                kvIndex = nexts[kvIndex];
            }
            addNewKeyValue(lastKvIndex, key, value);
            // listCount is the number of entries already in the chain before the append.
            if (listCount > collisions){
                collisions = listCount;
            }
        }
    }

    /**
     * Unlinks the entry, marks its slot as freed and stacks it for reuse. Returns the old value,
     * or NULLVALUE if the key was absent.
     */
    public float remove(int key){
        int hashIndex = (key & hashMask);
        if (hashIndex != NULLINDEX){
            int prevKvIndex = NULLINDEX;
            int thisKvIndex = hash[hashIndex];
            int nextKvIndex;
            int foundKey;
            while (thisKvIndex != NULLINDEX){
                nextKvIndex = nexts[thisKvIndex];
                foundKey = keys[thisKvIndex];
                if (foundKey == key){
                    if (prevKvIndex == NULLINDEX){
                        // When the head is removed the bucket points at its successor, and if
                        // there is none the bucket is empty again.
                        hash[hashIndex] = nextKvIndex;
                        if (nextKvIndex == NULLINDEX){
                            population--;
                        }
                    } else {
                        nexts[prevKvIndex] = nextKvIndex;
                    }
                    float removed = values[thisKvIndex];
                    values[thisKvIndex] = NULLVALUE;
                    keys[thisKvIndex] = 0;
                    // The mark makes getKeys(), toString() and writeToStream() skip this slot.
                    nexts[thisKvIndex] = REMOVEDINDEX;
                    size--;
                    if (reuseArraySize == reuseArray.length){
                        reuseArray = Arrays.copyOf(reuseArray, reuseArray.length*2);
                    } 
                    reuseArray[reuseArraySize++] = thisKvIndex;
                    return removed;
                }
                prevKvIndex = thisKvIndex;
                thisKvIndex = nextKvIndex;
            }
        }
        return NULLVALUE;
    }

    public boolean contains(int key){
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        int foundKey;
        while (kvIndex != NULLINDEX){
            foundKey = keys[kvIndex];
            if (foundKey == key){
                return true;
            }
            kvIndex = nexts[kvIndex];
        }
        return false;
    }

    public float get(int key){
        float foundValue = NULLVALUE;
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        int foundKey;
        while (kvIndex != NULLINDEX){
            foundKey = keys[kvIndex];
            if (foundKey == key){
                foundValue = values[kvIndex];
                break;
            }
            kvIndex = nexts[kvIndex];
        }
        return foundValue;
    }

    /**
     * Keys come in slot order, which after removals and reuse need not be insertion order.
     */
    public final int[] getKeys(){
        int[] validKeys = new int[256];
        int nKeys = 0;
        for (int idx=0; idx<kvSize; idx++){
            if (REMOVEDINDEX != nexts[idx]){
                if (nKeys == validKeys.length){
                    validKeys = Arrays.copyOf(validKeys, nKeys*2);
                }
                validKeys[nKeys++] = keys[idx];
            }
        }
        return Arrays.copyOf(validKeys, nKeys);
    }
    
    /**
     * Doubles the buckets in place. With old size s, each key in bucket i either stays there or
     * moves to i|s, chosen by the key's bit s, and the order within each chain is kept. With s =
     * 4, key 13 sits in bucket 1 (13&3), has bit 4 set, and moves to bucket 5, which is 13&7.
     */
    public void rehash(){
        int oldHashSize = getHashSize();
        hash = Arrays.copyOf(hash, oldHashSize<<1);
        Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
        hashMask = hash.length-1;

        int oldHashIndex, newHashIndex;
        int thisKvIndex, prevKvIndex, prevKvIndexNew;
        int nextKvIndex;
        int foundKey;
        collisions = 0;
        int nOld, nNew;
        int collis;
        for (oldHashIndex=0; oldHashIndex<oldHashSize; oldHashIndex++){
            newHashIndex = oldHashIndex|oldHashSize;
            nOld = 0;
            nNew = 0;
            thisKvIndex = hash[oldHashIndex];
            prevKvIndex = NULLINDEX;
            prevKvIndexNew = NULLINDEX;
            while (thisKvIndex != NULLINDEX){
                nextKvIndex = nexts[thisKvIndex];
                foundKey = keys[thisKvIndex];

                // A clear bit oldHashSize means the key's bucket is the same under the new mask.
                if ((foundKey & oldHashSize) == 0){
                    nOld++;
                    // stays in the old bucket
                    prevKvIndex = thisKvIndex;
                } else {
                    nNew++;

                    // remove from old hash
                    if (prevKvIndex == NULLINDEX){
                        // is first
                        hash[oldHashIndex] = nextKvIndex;
                    } else {
                        nexts[prevKvIndex] = nextKvIndex;
                    }
                    // The moved entry becomes the new tail of the target chain.
                    nexts[thisKvIndex] = NULLINDEX;

                    // add as last
                    if (prevKvIndexNew == NULLINDEX ){
                        hash[newHashIndex] = thisKvIndex;
                    } else {
                        nexts[prevKvIndexNew] = thisKvIndex;
                    }
                    prevKvIndexNew = thisKvIndex;
                }
                thisKvIndex = nextKvIndex;
            }
            // collisions becomes the longest resulting chain minus one, taken over all bucket
            // pairs.
            collis = (nOld > nNew ? nOld : nNew) - 1;
            if (collis > collisions){
                collisions = collis;
            }
            // A split bucket adds exactly one non-empty bucket; a chain that moves whole only
            // changes which bucket is non-empty.
            if (nOld != 0 && nNew != 0){
                population++;
            }
        }
    }
    
    @Override
    public String toString(){
        // Returns null for an empty map and shows ten entries at most, then appends more....
        int n = 0;
        String s = null;
        for (int i=0; i<kvSize; i++){
            if (REMOVEDINDEX != nexts[i]){
                if (null == s){
                    s = "";
                } else {
                    s += "\n";
                }
                if (++n > 10){
                    s += "more...";
                    return s;
                }
                s += "["+keys[i]+"]:"+values[i];
            }
        }
        return s;
    }
    
    /**
     * True when the average chain length exceeds one, that is, when there are more live entries
     * than buckets.
     */
    public boolean isRehashNeeded(){
        double dist = (double)size/(hash.length); 
        return dist > 1;
    }

    /**
     * Writes size, then each live slot's key and the bit pattern of its float. The count check
     * throws if size and the live slots disagree.
     */
    @Override
    public void writeToStream(OutStream outStream){
        outStream.writeInt(size);
        int sizeCheck = 0;
        for (int i=0; i<kvSize; i++){
            if (REMOVEDINDEX != nexts[i]){
                sizeCheck++;
                outStream.writeInt(keys[i]);
                outStream.writeInt(Float.floatToIntBits(values[i]));
            }
        } 
        if (sizeCheck != size ){
            throw new RuntimeException("Sth. went terribly wrong");
        }
    }

    /**
     * Replaces any content: construct(n) sizes everything for exactly n entries before re-putting
     * them, so freed slots do not survive a round trip.
     */
    @Override
    public IntFloatHashMap readFromStream(InStream inStream){
        int n = inStream.readInt();
        construct(n);
        int key;
        float val;
        for (int i=0; i<n; i++){
            key = inStream.readInt();
            val = Float.intBitsToFloat(inStream.readInt());
            put(key, val);
        }
        return this;
    }

}
