/*
 * Wraps a client, the only input this operation carries.
 */
package braga.cobrador.model.ops;

import braga.cobrador.model.BaseModel;
import braga.cobrador.model.Klient;

public class StartProcesuPotwierdzaniDanychTeleadresowychOperacja extends BaseModel {
    public Klient klient;

}
