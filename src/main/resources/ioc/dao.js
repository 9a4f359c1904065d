var ioc = {
    conf : {
        type : "org.nutz.ioc.impl.PropertiesProxy",
        fields : {
            paths : ["custom/"]
        }
    },
    dataSource : {
        type : "org.nutz.dao.impl.SimpleDataSource",
        fields : {
            jdbcUrl : {java : "$conf.get('db.url')"},
            username : {java : "$conf.get('db.username')"},
            password : {java : "$conf.get('db.password')"}
        }
    },
    dao : {
        type : "org.nutz.dao.impl.NutDao",
        args : [{refer : "dataSource"}]
    },
    uploadingContext : {
        type : "org.nutz.mvc.upload.UploadingContext",
        args : [{java : "$conf.get('upload.tmpdir', '/tmp/fitness-walk-upload')"}],
        fields : {
            maxFileSize : {java : "$conf.getInt('upload.maxFileSize', 10485760)"}
        }
    },
    fileUpload : {
        type : "org.nutz.mvc.upload.UploadAdaptor",
        singleton : false,
        args : [{refer : "uploadingContext"}]
    }
};
