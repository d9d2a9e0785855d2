package com.tellevel.dropbox.service;

interface IServiceInterface {
    int isRunning();
    void stop();
    long getID();
}
