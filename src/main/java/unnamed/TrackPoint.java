package unnamed;

/**
 * -1 marks fields that are not set.
 */
public final class TrackPoint extends BitFlags
{
    /**
     * Тип точки
     */
    public int type = -1;
    
    /**
     * Статус точки трека
     */
    public int status = -1;
    
    /**
     * географическая широта
     */    
    public double latitude = -1.0;
    
    /**
     * географическая долгота
     */    
    public double longitude = -1.0;
    
    /**
     * Копирование данных точки трека.
     * @param copy точка трека на основе которой создается копия
     */
    public final void copyFrom( TrackPoint copy)
    {
        // Copies every field, including flags from the base class.
        flags     = copy.flags;
        status    = copy.status;
        latitude  = copy.latitude;
        longitude = copy.longitude;
        type      = copy.type;
    }
}
