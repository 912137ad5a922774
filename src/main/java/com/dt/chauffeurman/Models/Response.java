/*
 * Holds a status code and message, company and vehicle group numbers, a logo string and two flags.
 */
package com.dt.chauffeurman.Models;

public class Response {
    public int responseStatus;
    public int CompanyUno;
    public String responseMessage;
    public String CompanyLogo;
    public int VehicleGroupUno;
    public boolean IsGPSTaximeter;
    public boolean status;
}
