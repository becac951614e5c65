/*
 * Wraps a named record store that holds one UTF string per record. Each public call opens the
 * store, creating it if absent, and closes it again. listRecords returns up to 40 strings,
 * saveValue appends one, and deleteStore removes the whole store. Record store exceptions are
 * caught and dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{

    public String storeName;
    public RecordStore store;





    public RecordStorage(String storName)
    {
        storeName = storName;
    }

    public final String[] listRecords()
    {
        // Fixed 40 slots: unused slots stay null, and c_nCount tells how many were filled.
        String a_sLastValue[] = new String[40];
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            // With no filter or comparator, the enumeration order is not guaranteed to be
            // insertion order.
            RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
            c_nCount = 0;
            for (; c_nCount < 40 && recordEnumeration.hasNextElement();)
            {
                int j = recordEnumeration.nextRecordId();
                a_sLastValue[c_nCount] = readRecord(store, j);
                c_nCount++;
            }

            store.closeRecordStore();
        }
        catch (RecordStoreException e) { }
        return a_sLastValue;
    }

    private String readRecord(RecordStore record, int i)
    {
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(
                record.getRecord(i));
            DataInputStream dataStream = new DataInputStream(byteStream);
            try
            {
                // If reading fails, s_sLastValue still holds the previously read string, and that
                // value is returned.
                s_sLastValue = dataStream.readUTF();
            }
            catch (EOFException e) { }
            catch (IOException e) { }
            return s_sLastValue;
        }
        catch (RecordStoreException e)
        {
            return s_sLastValue;
        }
    }

    public final void saveValue(String s)
    {
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            appendRecord(store, s);
            store.closeRecordStore();
        }
        catch (RecordStoreException e) { }
    }

    private static void appendRecord(RecordStore record, String s)
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            // writeUTF writes a length prefix, which is what readUTF in readRecord expects.
            dataStream.writeUTF(s);
        }
        catch (IOException e) { }
        byte bytes[] = byteStream.toByteArray();
        try
        {
            record.addRecord(bytes, 0, bytes.length);
        }
        catch (RecordStoreException e) { }
    }

    public final void deleteStore()
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreException e) { }
    }

    public String s_sLastValue;
    public int c_nCount;
}
