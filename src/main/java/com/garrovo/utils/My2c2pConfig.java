package com.garrovo.utils;

/**
This is a simple POJO to configure 2c2p
     */
    public class My2c2pConfig{
        public String privateKey;
        public String privateKeyPwd;

        /**
         * Both values are kept exactly as passed; nothing here checks them for null.
         */
        public My2c2pConfig(String privateKey, String privateKeyPwd) {
            this.privateKey = privateKey;
            this.privateKeyPwd = privateKeyPwd;
        }
    }
