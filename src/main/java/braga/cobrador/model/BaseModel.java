/*
 * Common base for models: each new instance starts unsent and not from the database, with two
 * random UUIDs and its creation time in milliseconds.
 */
package braga.cobrador.model;

import java.util.UUID;

public class BaseModel {
    public Boolean isFromDB;
    public Boolean isSended;
    public String guid;
    public String opsSerial;
    public Long generateTime;

    public BaseModel(){
        this.isSended = this.isFromDB = false;
        this.guid = UUID.randomUUID().toString();
        this.opsSerial =  UUID.randomUUID().toString();
        this.generateTime = System.currentTimeMillis();
    }
}
