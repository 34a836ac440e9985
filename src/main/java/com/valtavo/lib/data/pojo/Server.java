/*
 * Describes one server as a plain object that is both a Room table row and a Gson-mapped network
 * record. Room stores every @ColumnInfo field keyed by the non-null ip, while config and
 * isFavorite are marked @Ignore, so they live only in memory and come back unset after a database
 * load. Gson fills fields by their own names, except flag_url, map_url and dynamic, which are
 * mapped through @SerializedName. The copy constructor gives a separate object whose setters don't
 * touch the source, and the getters and setters expose each field without checks.
 */
package com.valtavo.lib.data.pojo;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity
public class Server {

    /**
     * Starts as HIGH only when no constructor assigns it; the eight-argument constructor replaces
     * it with its argument, even if that argument is null.
     */
    @ColumnInfo
    private Signal signal = Signal.HIGH;
    @ColumnInfo
    private String name;
    @ColumnInfo
    private Status status;
    @ColumnInfo
    @SerializedName("flag_url")
    private String flagUrl;
    @PrimaryKey
    @NonNull
    @ColumnInfo
    private String ip;
    /**
     * Not persisted, so a server read back from Room has a null config until setConfig is called.
     */
    @Ignore
    private String config;
    @ColumnInfo
    @SerializedName("map_url")
    private String mapUrl;
    @ColumnInfo
    private float ping;
    @ColumnInfo
    private String country;
    @ColumnInfo
    private int type;
    @ColumnInfo
    private String types;
    @ColumnInfo
    private int local;
    @ColumnInfo
    private int position;
    @ColumnInfo
    private int positionSS;
    @ColumnInfo
    private int positionWG;
    @ColumnInfo
    private String services;
    @ColumnInfo
    @SerializedName("dynamic")
    private int dynamic;
    /**
     * Not persisted; after a database load it is false until setFavorite sets it.
     */
    @Ignore
    private boolean isFavorite;

    /**
     * Leaves mapUrl, ping, country, types and the type, local, position and dynamic fields at
     * their defaults (null or 0). isFavorite is a boxed Boolean unboxed on assignment, so passing
     * null throws NullPointerException.
     */
    public Server(String name, Status status, Signal signal, String flagUrl, String ip, String config, String services, Boolean isFavorite) {
        this.name = name;
        this.status = status;
        this.signal = signal;
        this.flagUrl = flagUrl;
        this.ip = ip;
        this.config = config;
        this.services = services;
        this.isFavorite = isFavorite;
    }

    /**
     * Every field keeps its default, so signal is HIGH, numbers are 0 and strings are null; values
     * then arrive through setters or reflection-based filling.
     */
    public Server() {
    }

    /**
     * Copies all eighteen fields, including the ignored config and isFavorite; strings and enum
     * values are shared by reference, which is harmless since both are immutable.
     */
    public Server(Server server) {
        this.name = server.name;
        this.status = server.status;
        this.signal = server.signal;
        this.flagUrl = server.flagUrl;
        this.ip = server.ip;
        this.config = server.config;
        this.mapUrl = server.mapUrl;
        this.ping = server.ping;
        this.country = server.country;
        this.type = server.type;
        this.types = server.types;
        this.local = server.local;
        this.position = server.position;
        this.positionSS = server.positionSS;
        this.positionWG = server.positionWG;
        this.services = server.services;
        this.dynamic = server.dynamic;
        this.isFavorite = server.isFavorite;
    }

    public String getConfig() {
        return config;
    }

    public String getCountry() {
        return country;
    }

    public int getDynamic() {
        return dynamic;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getIp() {
        return ip;
    }

    public int getLocal() {
        return local;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public String getName() {
        return name;
    }

    public float getPing() {
        return ping;
    }

    public int getPosition() {
        return position;
    }

    public int getPositionSS() {
        return positionSS;
    }

    public int getPositionWG() {
        return positionWG;
    }

    public String getServices() {
        return services;
    }

    public Signal getSignal() {
        return signal;
    }

    public Status getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getTypes() {
        return types;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDynamic(int dynamic) {
        this.dynamic = dynamic;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPing(float ping) {
        this.ping = ping;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPositionSS(int positionSS) {
        this.positionSS = positionSS;
    }

    public void setPositionWG(int positionWG) {
        this.positionWG = positionWG;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public void setSignal(Signal signal) {
        this.signal = signal;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    /**
     * Prints only name, status, signal and flagUrl, so two servers that differ only in ip or ping
     * produce the same text.
     */
    @Override
    public String toString() {
        return "Server{" +
                "name='" + name + '\'' +
                ", status=" + status +
                ", signal=" + signal +
                ", flagUrl='" + flagUrl + '\'' +
                '}';
    }

}
