/*
 * Builds and queries a two-way lookup between names and integer ids. In build mode, create() comes
 * first, then add() calls grouped by name, then a single build(). build() sorts the name groups,
 * merges repeated names, removes duplicate ids and pushes one entry per name into nameIndex, while
 * every (id, name position) pair goes to idSorter to form idIndex. The output holds a long with
 * the byte size of the name index, then the name index, then the id index, so connect() can jump
 * over the first part. After build() or connect(), find(), get() and findByStartsWith() answer by
 * binary search over the sorted indexes.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Dictionary {

  private Log log;

  /**
   * True between create() and the end of build(); lookups throw while it is set, and add() and
   * build() throw while it is not. An instance that is only connect()ed keeps the default false.
   */
  boolean buildMode;
  /**
   * ids buffers the ids of the current name run during add(), and nIds counts its filled slots;
   * build() later reuses both for the merged id lists.
   */
  private int nIds, ids[];

  /**
   * Scratch file holding the name index alone, so its byte length is known before it is copied
   * into the final output.
   */
  private File tmpFile;
  /**
   * Name of the run that add() is collecting; build() reuses it as the previous key while grouping
   * sorted records.
   */
  private String lastAddedName;

  /**
   * Receives one (name, ids) record per run of equal consecutive names, so a name added in several
   * separate runs appears in several records.
   */
  private VarMergeSorter<VarStringInts> nameSorter;
  /**
   * Receives (id, position in nameIndex) pairs, which build() reads back sorted by id to form the
   * reverse index.
   */
  private VarMergeSorter<VarIntInt> idSorter;

  private Index<VarStringInts> nameIndex = new IndexOpt<VarStringInts>();
  private Index<VarIntInts> idIndex = new IndexOpt<VarIntInts>();

  public Dictionary create(File workDir, Log log) {
    if (null == log){
      log = Log.stdout();
    }
    this.log = log;
    buildMode = true;
    tmpFile = Utils.createTmpFile(workDir);
    nameSorter = new VarMergeSorter<VarStringInts>(VarStringInts.class, 1024*1024*4, workDir);
    idSorter = new VarMergeSorter<VarIntInt>(VarIntInt.class, 1024*1024*16, workDir);
    nameIndex = new IndexOpt<VarStringInts>().create(workDir, log);
    idIndex = new IndexOpt<VarIntInts>().create(workDir, log);

    nIds = 0;
    // The buffer doubles when full, so it grows 1, 2, 4 and so on.
    ids = new int[1]; // see add()... resized when needed
    return this;
  }

  public void connect(RandomRead rr){
    // This long is the byte size of the name index as build() wrote it; the read index just after
    // it is where the name index starts.
    long idIndexOffset = rr.readLong();
    long offset = rr.getReadIndex();
    nameIndex.connect(rr);
    // Moves the shared read index of rr past the name index bytes to where the id index begins.
    synchronized (rr){
      rr.setReadIndex(offset + idIndexOffset);
    }
    idIndex.connect(rr);
  }

  /**
   * Groups ids by runs of the same name: a repeated name appends the id, and a different or null
   * name first turns the pending run into a record. For adds (1,"A"), (2,"A"), (3,"B") the first
   * record is ("A",[1,2]) and 3 waits under "B".
   */
  public void add(int id, String name){
    if (!buildMode){
      throw new IllegalStateException("Not in Build-Mode");
    }
    // a null name always flushes the pending ids
    if (name!=null && name.equals(lastAddedName)){
      if (ids.length ==  nIds){
        ids = Arrays.copyOf(ids, nIds*2);
      }
    } else {
      if (nIds > 0){
        // Copies only the filled part, because the buffer stays in use for the next run.
        int[] ids = Arrays.copyOf(this.ids, nIds);
        VarStringInts kv = new VarStringInts(lastAddedName, ids);
        nameSorter.add(kv);
        nIds = 0;
        lastAddedName = null;
      }
    }
    // Runs on every call, so after a flush the new id starts the next run.
    ids[nIds++] = id;
    lastAddedName = name;
  }

  public void build(OutStream os){
    if (!buildMode){
      throw new IllegalStateException("Not in Build-Mode");
    }
    log.debug("Building "+getClass().getSimpleName()+" at "+new Date().toString()+" - "+Utils.MB());

    OutStream osTmp = new OutStreamDisk(tmpFile);

    if (nIds > 0){ // add last and dirty one
      // Flushes the final run. The dummy id 0 under a null name stays pending and is never stored,
      // because lastAddedName is cleared next and ids is replaced by the loop.
      add(0, null);

      log.debug("Building Value-Lookup-Index");

      lastAddedName = null;
      List<int[]> idList = new ArrayList<int[]>();

      int[][] arr2D;
      int[] arr1D;

      // Records arrive sorted by name, so equal names are adjacent. Their id arrays are
      // concatenated and made distinct before the name is pushed once, e.g. ("A",[1,2]) and
      // ("A",[2,5]) become one entry holding 1, 2 and 5.
      for (VarStringInts kv : nameSorter){
        if (lastAddedName != null && !kv.getKey().equals(lastAddedName)){
          arr2D = ArrayUtils.intArrayListToArray2D(idList);
          idList.clear();
          arr1D = ArrayUtils.intArrayConcat(arr2D);
          arr1D = ArrayUtils.intArrayDistinct(arr1D);
          ids = arr1D;
          writeToNameIndexAndIndexSorter();
          ids = null;
        }
        lastAddedName = kv.getKey();
        idList.add(kv.getVal());
      }
      // Writes the last group, which the loop never closes.
      arr2D = ArrayUtils.intArrayListToArray2D(idList);
      idList.clear();
      arr1D = ArrayUtils.intArrayConcat(arr2D);
      arr1D = ArrayUtils.intArrayDistinct(arr1D);
      ids = arr1D;
      writeToNameIndexAndIndexSorter();
      ids = null;

      nameSorter.clear();
    }
    // Runs even when nothing was added, which gives an empty name index.
    nameIndex.build(osTmp);
    // The byte length of the name index is written ahead of it, so connect() can skip to the id
    // index.
    os.writeLong(osTmp.getWriteIndex());
    osTmp.close();

    // last: copy and append

    int n;
    // Copies the scratch file into os in 4096-byte chunks and then deletes it.
    byte[] buf = new byte[4096];
    InStream is = new InStreamDisk(tmpFile);
    while (!is.isEof()){
      n = is.readBytes(buf);
      os.writeBytes(buf,n);
    }
    is.close();
    tmpFile.delete();

    log.debug("Building Id-Lookup-Index");

    // Integer.MIN_VALUE marks that no id has been seen yet.
    int lastKey = Integer.MIN_VALUE;
    ids = new int[1];
    nIds = 0;

    // Same grouping as the name pass: each run of one id becomes one entry listing its distinct
    // positions in nameIndex.
    for (VarIntInt kv : idSorter){
      if (lastKey != Integer.MIN_VALUE && kv.getKey()!=lastKey){
        ids = Arrays.copyOf(ids, nIds);
        ids = ArrayUtils.intArrayDistinct(ids);
        idIndex.push(new VarIntInts(lastKey, ids));
        nIds = 0;
      }
      lastKey = kv.getKey();
      if (ids.length == nIds){
        ids = Arrays.copyOf(ids, nIds*2);
      }
      ids[nIds++] = kv.getVal();
    }
    // Flushes the last id group, which the loop never closes.
    if (nIds > 0){
      ids = Arrays.copyOf(ids, nIds);
      ids = ArrayUtils.intArrayDistinct(ids);
      idIndex.push(new VarIntInts(lastKey, ids));
      nIds = 0;
    }
    
    idIndex.build(os);
    idSorter.clear();

    log.debug(getClass().getSimpleName()+" created at "+new Date().toString()+" - "+Utils.MB());
    buildMode = false;
  }

  /**
   * Pushes the merged entry for lastAddedName. For each of its ids, it records the position that
   * push() returned, which get(int) later hands back.
   */
  private void writeToNameIndexAndIndexSorter(){
    VarStringInts kvOut = new VarStringInts(lastAddedName, ids);
    int pos = nameIndex.push(kvOut);
    for (int i=0; i<ids.length; i++){
      int idx = ids[i];
      idSorter.add(new VarIntInt(idx, pos));
    }
  }

  /**
   * Returns null rather than failing for positions outside the index, which ends the scan in
   * findByStartsWith().
   */
  public final VarStringInts fetch(int idx){
    if (idx>=0 && idx < getIndexSize()){
      return nameIndex.fetch(idx, new VarStringInts());
    }
    return null;
  }

  public final int getIndexSize(){
    return nameIndex.getIndexSize();
  }

  /** 
   * Finds first apearance. Name is case sensitive
   * @param searchName name to look for
   * @return position of the first entry not less than searchName
   */
  public final int find(String searchName){
    if (buildMode){
      throw new IllegalStateException("Not in Runtime-Mode");
    }
    return searchFirstVal(searchName);
  }

  /**
   * Returns the positions in the name index of all names added with this id, or null if the id is
   * absent; each position can be passed to fetch().
   */
  public final int[] get(int id){
    if (buildMode){
      throw new IllegalStateException("Not in Runtime-Mode");
    }
    int pos = searchIdx(id);
    if (pos < 0){
      return null;
    }
    VarIntInts kv = idIndex.fetch(pos, new VarIntInts());
    // The lower bound may land on a larger id, so the key must match exactly.
    if (null != kv && id == kv.getKey()){
      int[] idxs = kv.getVal();
      if (null ==idxs || 0 == idxs.length){
        return null;
      }
      return idxs;
    }
    return null;
  }

  /**
   * Returns the merged ids of an exact, case-sensitive name match, or null.
   */
  public final int[] get(String name){
    if (buildMode){
      throw new IllegalStateException("Not in Runtime-Mode");
    }
    if (null == name){
      return null;
    }
    int pos = searchFirstVal(name);
    VarStringInts kv = nameIndex.fetch(pos, new VarStringInts());
    if (null != kv && name.equals(kv.getKey())){
      int[] ids = kv.getVal();
      if (null ==ids || 0 == ids.length){
        return null;
      }
      return ids;
    }
    return null;
  }

  private int searchIdx(int id){
    int left = 0;
    int right = idIndex.getIndexSize()-1;
    VarIntInts kv = new VarIntInts();
    return binarySearchIdx(id, left, right, kv);
  }

  /**
   * Lower-bound search that returns the first position whose key is not less than id, or the index
   * size if all keys are smaller. For keys [3,7,7,9] and id 7, mid 1 holds 7 so right becomes 0;
   * mid 0 holds 3 so left becomes 1, and 1 is returned.
   */
  private int binarySearchIdx(int id, int left, int right, VarIntInts kv){
    if (right < left) {
      return left;
    }
    // The unsigned shift keeps the midpoint correct even if left+right overflows int.
    int mid = (left+right)>>>1;
    int x = idIndex.fetch(mid, kv).getKey();
    if (  id > x ) {
      return binarySearchIdx(id, mid+1, right, kv);
    }
    return binarySearchIdx(id, left, mid-1, kv);
  }

  private int searchFirstVal(String searchValue){
    int left = 0;
    int right = nameIndex.getIndexSize()-1;
    VarStringInts compareValueHolder = new VarStringInts(searchValue);
    return binarySearchVal(searchValue, compareValueHolder, left, right);
  }

  /**
   * Same lower-bound search over names using String.compareTo, so nameIndex must be in that order.
   * compareValueHolder is reused for every fetch.
   */
  private int binarySearchVal(String searchValue, VarStringInts compareValueHolder, int left, int right){
    if (right < left) {
      return left;
    }
    int mid = (left+right)>>>1;
    String v = nameIndex.fetch(mid, compareValueHolder).getKey();
    if ( searchValue.compareTo(v) > 0 ) {
      return binarySearchVal(searchValue, compareValueHolder, mid+1, right);
    }
    return binarySearchVal(searchValue, compareValueHolder, left, mid-1);
  }

  /**
   * Collects the ids of every name that begins with the prefix. find() gives the first name not
   * less than the prefix; all names sharing it sort together from there, so the walk stops at the
   * first mismatch. Returns null when nothing matches.
   */
  public final int[] findByStartsWith(String name){
    int[] foundIds = null;
    if (name != null){
      int idx = find(name);
      VarStringInts found;
      while ((found=fetch(idx++))!=null && found.getKey().startsWith(name)){
        foundIds = ArrayUtils.intArrayConcat(foundIds, found.getVal());
      }
    }
    return foundIds;
  }

}
